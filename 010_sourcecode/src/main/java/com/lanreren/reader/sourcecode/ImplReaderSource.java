/*
 * Turns a source file into its comment text, written line by line to a CircularBuffer. The caller
 * runs open, then calls readSomething while hasMore is true, and ends with closeFile. open detects
 * the charset and picks the comment tags from the file extension. Each readSomething call reads
 * one token from the TokenReader, and for a comment it reads on to the comment's end. Every EOL
 * token raises lineCounter and sets a new LinePosition, so appended text is tied to the line it
 * came from. Code outside comments is dropped.
 */
package com.lanreren.reader.sourcecode;

import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.LinePosition;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * The FileReader is realization of the {@link TextReaderDefaultConnector} interface.
 * Reads the source file token by token, using the TokenReader,
 * and writes the text of the comments in to circularBuffer.
 */
public final class ImplReaderSource implements TextReaderDefaultConnector {

    /** File reader from file. */
    private Reader bufferReader;
    /** Lexicon analyser. */
    private TokenReader tokenReader;
    /** Counter of the lines. */
    private int lineCounter;

    /**
     * Default constructor.
     */
    public ImplReaderSource() {
        super();

        lineCounter = 1;
    }

 

    @Override
	public void open(File pFilePath) throws IOException {
        // detectCharset gives null when no charset is recognised, and UTF-8 is used then.
        String lDetectedCharset = UniversalDetector.detectCharset(pFilePath);
        Charset lCharset = lDetectedCharset == null ? StandardCharsets.UTF_8 : Charset.forName(lDetectedCharset);
        bufferReader = new InputStreamReader(new FileInputStream(pFilePath), lCharset);

        // Create new lexicon analyser
        tokenReader = new TokenReader(new TokenFactory().get(FilenameUtils.getExtension(pFilePath.getName())));
        // Set line counter
        lineCounter = 1;
    }

    @Override
	public void readSomething(CircularBuffer pBuffer) throws IOException {
        // Read new token
        assert hasMore();
        // A COMMENT or START token makes this same call consume the rest of that comment.
        TokenReader.TYPE lType = tokenReader.read(bufferReader);
        assert lType != null;

        // Write the result
        //noinspection FeatureEnvy,UseOfConcreteClass,ObjectAllocationInLoop
        switch (lType) {

        // A line break in code only moves the position, e.g. counter 1 becomes 2 and
        // LinePosition(2) is set.
        case EOL:
            lineCounter++;
            pBuffer.setPosition(new LinePosition(lineCounter));
            break;

        // Collects tokens after the marker until EOL or end of input (null), e.g. "// abc\n"
        // appends " abc" and then moves to the next line.
        case COMMENT:
            StringBuilder lSB = new StringBuilder();
            lType = tokenReader.read(bufferReader);
            while (lType != null && lType != TokenReader.TYPE.EOL) {
                lSB.append(tokenReader.getLastToken());
                lType = tokenReader.read(bufferReader);
            }
            // An empty comment appends nothing.
            if (lSB.length() > 0)
                pBuffer.append(lSB.toString(), false, true, false);

            // A null type means input ended without a line break, so the counter stays.
            if (lType == TokenReader.TYPE.EOL) {
                lineCounter++;
                pBuffer.setPosition(new LinePosition(lineCounter));
            }
            break;

        // Each line of a block comment is flushed at its EOL before the position advances. The END
        // tag's own text is never appended.
        case START:
            lSB = new StringBuilder();
            do {
                lType = tokenReader.read(bufferReader);
                if (lType == TokenReader.TYPE.EOL) {
                    // Write the text
                    if (lSB.length() > 0) {
                        pBuffer.append(lSB.toString(), false, true, false);
                        lSB.setLength(0);
                    }
                    // New line
                    lineCounter++;
                    pBuffer.setPosition(new LinePosition(lineCounter));
                } else if (lType != TokenReader.TYPE.END)
                    lSB.append(tokenReader.getLastToken());
            } while (lType != null && lType != TokenReader.TYPE.END);
            if (lSB.length() > 0)
                pBuffer.append(lSB.toString(), false, true, false);
            break;

        // END outside a comment and plain code produce no output.
        case TEXT:
        default:
            break;

        }
    }

    @Override
	public void closeFile(File pFilePath) throws IOException {
        // bufferReader is still null if open never ran.
        if (bufferReader != null) {
            bufferReader.close();
        }

        lineCounter = 1;
        tokenReader = null;
    }

    @Override
	public boolean hasMore() throws IOException {
        // bufferReader is null until open has run.
        return bufferReader.ready();
    }

    @Override
	public TextReaderDefaultConnector prototype() {
        // Returns a fresh instance with its own reader and counter, so copies share no state.
        return new ImplReaderSource();
    }

    @Override
	public String[] getExtensions() {
        return new TokenFactory().getExtensions();
    }

    @Override
	public AbstractPosition getInitialPosition() {
        return new LinePosition(lineCounter);
    }

}
