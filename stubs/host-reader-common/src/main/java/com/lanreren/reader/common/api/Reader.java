/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.api;

import java.io.File;
import java.io.IOException;

/** A reader plug-in: the host opens a file with a fresh reader from {@link #prototype()}. */
public interface Reader {

    Reader prototype();

    String[] getExtensions();

    void open(File pFile) throws IOException;

    void closeFile() throws IOException;

    File getFile();

    /** Validates a file before it is opened. */
    default void checks(File pFile) throws IOException, UnsupportedOperationException {
    }

    default String getName() {
        return getFile().getName();
    }
}
