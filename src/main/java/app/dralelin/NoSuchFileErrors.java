/*
 * Builds a NoSuchFileException from a file, a second path and a reason, passed in that order, and
 * returns it without throwing.
 */
package app.dralelin;

import java.nio.file.NoSuchFileException;

public abstract class NoSuchFileErrors {

    public static NoSuchFileException create(final String file, final String other, final String reason){
        return new NoSuchFileException(file, other, reason);
    }
}
