/*
 * Builds a new FileSystemLoopException for the given file and returns it without throwing, so the
 * caller chooses when to throw.
 */
package app.dralelin;

import java.nio.file.FileSystemLoopException;

public abstract class FileSystemLoopErrors {

    public static FileSystemLoopException create(final String file){
        return new FileSystemLoopException(file);
    }
}
