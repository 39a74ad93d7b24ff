/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.headingstrategy;

/** How the counters of the heading levels are written. */
public interface HeadingNumbering {

    /** The number of the counters, one a level, -1 after the last level. */
    String toString(int[] pNumbers);

    /** The first counter of a level. */
    int getStartNumbering(int pLevel);
}
