/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.pluginapi;

import com.lanreren.reader.common.api.FontInfo;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.api.ReaderText;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.reader.FontInfoFactory;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;

/**
 * The ring a text plug-in appends to. Flags of an append: 1 new block, 2 bullet, 4 new line, 8 new table cell,
 * 16 new line inside the same cell. A line runs from an append that starts a block, line or cell to the next one
 * and keeps the position, font and flags of its first append.
 */
public class CircularBuffer {
    public static final int NEW_BLOCK = 1;
    public static final int NEW_LINE = 4;
    public static final int NEW_CELL = 8;
    public static final int NEW_LINE_IN_CELL = 16;
    private static final int STARTS_LINE = NEW_BLOCK | NEW_LINE | NEW_CELL | NEW_LINE_IN_CELL;

    /** A line's start in the ring. */
    private record Start(long offset, int flags, PositionInterface position, FontInfo font) {
    }

    private final char[] ring;
    private final int mask;
    private long written;
    private long read;
    private final ArrayDeque<Start> starts = new ArrayDeque<>();
    private final FontInfoFactory fontFactory = new FontInfoFactory();
    private AbstractPosition position;

    /** @param pMask mask of the ring: it holds pMask + 1 characters */
    public CircularBuffer(int pMask) {
        mask = pMask;
        ring = new char[pMask + 1];
    }

    public FontInfoFactory getFontFactory() {
        return fontFactory;
    }

    /** Position of what is appended from now on. */
    public void setPosition(AbstractPosition pPosition) {
        position = pPosition;
    }

    public void append(String pText, int pFlags) {
        append(pText, pFlags, null);
    }

    public void append(String pText, int pFlags, FontInfo pFont) {
        if ((pFlags & STARTS_LINE) != 0 || starts.isEmpty()) {
            starts.add(new Start(written, pFlags, position, pFont));
        }
        if (written + pText.length() - read > ring.length) {
            throw new IllegalStateException("Text buffer overflow: a line is longer than " + ring.length + " characters");
        }
        for (int i = 0; i < pText.length(); i++) {
            ring[(int) (written++ & mask)] = pText.charAt(i);
        }
    }

    public void append(Character pChar, int pFlags) {
        append(pChar.toString(), pFlags, null);
    }

    public void append(BufferedImage pImage, int pFlags) {
        append(pImage, pFlags, null);
    }

    /** An image stands in the text as [image WxH]. */
    public void append(BufferedImage pImage, int pFlags, FontInfo pFont) {
        append("[image " + pImage.getWidth() + "x" + pImage.getHeight() + "]", pFlags, pFont);
    }

    public void append(char pChar, boolean pNewBlock, boolean pNewLine, boolean pNewCell) {
        append(String.valueOf(pChar), pNewBlock, pNewLine, pNewCell);
    }

    public void append(String pText, boolean pNewBlock, boolean pNewLine, boolean pNewCell) {
        append(pText, (pNewBlock ? NEW_BLOCK : 0) | (pNewLine ? NEW_LINE : 0) | (pNewCell ? NEW_CELL : 0), null);
    }

    /** True when a whole line is buffered: another line has started after it. */
    boolean hasWholeLine() {
        return starts.size() > 1;
    }

    boolean isEmpty() {
        return starts.isEmpty();
    }

    /** Takes the first buffered line, the last one too when no other follows. */
    ReaderText.Line takeLine() {
        Start lStart = starts.poll();
        long lEnd = starts.isEmpty() ? written : starts.peek().offset();
        StringBuilder lText = new StringBuilder();
        for (long i = lStart.offset(); i < lEnd; i++) {
            lText.append(ring[(int) (i & mask)]);
        }
        read = lEnd;
        return new ReaderText.Line(lText.toString(), lStart.flags(), lStart.position(), lStart.font());
    }
}
