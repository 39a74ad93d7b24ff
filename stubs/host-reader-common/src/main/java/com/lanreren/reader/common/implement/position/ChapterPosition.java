/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.position;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;

import java.io.File;

/** A place in a document: the chapter (number, or null, and title) it belongs to. */
public class ChapterPosition extends AbstractPosition {
    protected HeadingNumber chapter;
    protected String title;

    public ChapterPosition(File pFile, HeadingNumber pChapter, String pTitle) {
        super(pFile, 0);
        chapter = pChapter;
        title = pTitle;
    }

    /** Additional parts of the link to this position. */
    public String getUriParameters() {
        return "";
    }

    @Override
    public String getSectionID() {
        return chapter == null ? "" : chapter.toString();
    }

    @Override
    public String getPosInFile() {
        return (getSectionID() + " " + (title == null ? "" : title)).trim();
    }

    @Override
    public int compareTo(PositionInterface pOther) {
        return distance - ((AbstractPosition) pOther).distance;
    }

    @Override
    public String toHtmlLink(String pText, String pParameter, String pToolTip) {
        return "<a href='" + file.toURI() + getUriParameters() + "'" + (pParameter == null ? "" : pParameter) + ">" + pText + "</a>";
    }

    @Override
    public AbstractPosition prototype() {
        ChapterPosition lCopy = new ChapterPosition(file, chapter, title);
        lCopy.setDistance(distance);
        return lCopy;
    }
}
