/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.obnomex.p4p.autodownload;

public abstract class AutoDownloadBase {
}
