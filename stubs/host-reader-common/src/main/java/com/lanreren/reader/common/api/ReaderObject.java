/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.api;

import java.io.IOException;

/** A reader of records (table readers). */
public interface ReaderObject extends Reader {

    boolean eof();

    /** Position of the next record. */
    PositionInterface getPosition() throws IOException;

    /** The values of the next record, in the order of {@link #getColumnNames()}. */
    Object[] read() throws IOException;

    String[] getColumnNames();

    default int getRowIndex() {
        return -1;
    }
}
