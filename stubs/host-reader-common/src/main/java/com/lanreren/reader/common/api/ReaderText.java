/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.api;

import java.io.IOException;

/** A reader of text lines (text readers). */
public interface ReaderText extends Reader {

    enum Features { NUMBERED_HEADINGS, STYLE_NAME }

    /** A line: its text, flags (see CircularBuffer), position and font. */
    record Line(String text, int flags, PositionInterface position, FontInfo font) {
    }

    boolean doesImplement(Features pFeature);

    boolean eof() throws IOException;

    Line readLine() throws IOException;
}
