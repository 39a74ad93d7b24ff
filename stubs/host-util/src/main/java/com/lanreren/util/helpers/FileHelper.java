/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** File helpers of the host. */
public final class FileHelper {

    private FileHelper() {
    }

    /** Opens a file, or fails naming its absolute path when it is missing or a folder. */
    public static FileInputStream safeOpenInputStream(File pFile) throws FileNotFoundException {
        if (!pFile.isFile()) {
            throw new FileNotFoundException(pFile.getAbsolutePath());
        }
        return new FileInputStream(pFile);
    }
}
