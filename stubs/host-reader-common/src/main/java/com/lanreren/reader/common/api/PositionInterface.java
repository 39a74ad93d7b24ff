/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.api;

import java.io.File;

/** A place in a read file. */
public interface PositionInterface extends Comparable<PositionInterface> {

    File getFile();

    /** Readable place in the file. */
    String getPosInFile();
}
