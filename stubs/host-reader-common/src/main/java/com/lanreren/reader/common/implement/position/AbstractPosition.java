/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.position;

import com.lanreren.reader.common.api.PositionInterface;

import java.io.File;

/** Base of the positions: the file and a distance from its beginning. */
public abstract class AbstractPosition implements PositionInterface {
    protected File file;
    protected int distance;

    protected AbstractPosition(File pFile, int pDistance) {
        file = pFile;
        distance = pDistance;
    }

    @Override
    public File getFile() {
        return file;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int pDistance) {
        distance = pDistance;
    }

    public abstract AbstractPosition prototype();

    public abstract String getSectionID();

    /** An HTML link to this position. */
    public abstract String toHtmlLink(String pText, String pParameter, String pToolTip);

    @Override
    public String toString() {
        return getPosInFile();
    }
}
