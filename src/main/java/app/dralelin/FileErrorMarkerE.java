/*
 * An empty abstract class with no members, so it can be subclassed but never instantiated
 * directly.
 */
package app.dralelin;

public abstract class FileErrorMarkerE {
}
