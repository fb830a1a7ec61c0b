/*
 * Builds a new FileSystemException naming the given file and returns it, so the caller decides
 * whether to throw it.
 */
package app.dralelin;

import java.nio.file.FileSystemException;

public abstract class FileSystemErrors {

    public static FileSystemException create(final String file){
        return new FileSystemException(file);
    }
}
