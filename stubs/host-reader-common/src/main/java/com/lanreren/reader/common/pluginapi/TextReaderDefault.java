/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.pluginapi;

import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderText;

import java.io.File;
import java.io.IOException;

/** Base class of the text plug-ins: reads lines from what its connector appends to a {@link CircularBuffer}. */
public class TextReaderDefault implements ReaderText {
    private final TextReaderDefaultConnector connector;
    private final int mask;
    private CircularBuffer buffer;
    private File file;

    public TextReaderDefault(TextReaderDefaultConnector pConnector, int pMask) {
        connector = pConnector;
        mask = pMask;
    }

    @Override
    public void open(File pFile) throws IOException {
        connector.open(pFile);
        file = pFile;
        buffer = new CircularBuffer(mask);
        buffer.setPosition(connector.getInitialPosition());
    }

    @Override
    public void closeFile() throws IOException {
        connector.closeFile(file);
        buffer = null;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String[] getExtensions() {
        return connector.getExtensions();
    }

    /** A new reader of the same plug-in class. */
    @Override
    public Reader prototype() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean doesImplement(Features pFeature) {
        return false;
    }

    private void fill() throws IOException {
        while (!buffer.hasWholeLine() && connector.hasMore()) {
            connector.readSomething(buffer);
        }
    }

    @Override
    public boolean eof() throws IOException {
        fill();
        return buffer.isEmpty();
    }

    /** The next line, or null at the end of the file. */
    @Override
    public Line readLine() throws IOException {
        return eof() ? null : buffer.takeLine();
    }
}
