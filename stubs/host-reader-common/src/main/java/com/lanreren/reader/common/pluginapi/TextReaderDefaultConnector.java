/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.pluginapi;

import com.lanreren.reader.common.implement.position.AbstractPosition;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** What a text plug-in implements: it appends what it reads to a {@link CircularBuffer}. */
public interface TextReaderDefaultConnector {

    void open(File pFile) throws IOException;

    void closeFile(File pFile) throws IOException;

    /** Reads some more of the file into the buffer. */
    void readSomething(CircularBuffer pBuffer) throws IOException;

    boolean hasMore() throws IOException;

    TextReaderDefaultConnector prototype();

    String[] getExtensions();

    AbstractPosition getInitialPosition();

    /** True when the file's extension, in any case, is one of {@link #getExtensions()}. */
    default boolean isReadableExtension(File pFile) {
        String lName = pFile.getName();
        String lExtension = lName.substring(lName.lastIndexOf('.') + 1);
        return Arrays.stream(getExtensions()).anyMatch(lExtension::equalsIgnoreCase);
    }
}
