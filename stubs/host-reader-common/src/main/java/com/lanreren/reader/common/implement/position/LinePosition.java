/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.position;

import com.lanreren.reader.common.api.PositionInterface;

/** A line of a text file. */
public class LinePosition extends AbstractPosition {
    private final int line;

    public LinePosition(int pLine) {
        super(null, 0);
        line = pLine;
    }

    @Override
    public String getPosInFile() {
        return "line " + line;
    }

    @Override
    public String getSectionID() {
        return "";
    }

    @Override
    public int compareTo(PositionInterface pOther) {
        return line - ((LinePosition) pOther).line;
    }

    @Override
    public String toHtmlLink(String pText, String pParameter, String pToolTip) {
        return pText;
    }

    @Override
    public AbstractPosition prototype() {
        return new LinePosition(line);
    }
}
