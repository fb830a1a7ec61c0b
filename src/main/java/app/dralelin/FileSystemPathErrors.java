/*
 * Builds a FileSystemException from a file, a second path and a reason, passed through in that
 * order, and returns it unthrown.
 */
package app.dralelin;

import java.nio.file.FileSystemException;

public abstract class FileSystemPathErrors {

    public static FileSystemException create(final String file, final String other, final String reason){
        return new FileSystemException(file, other, reason);
    }
}
