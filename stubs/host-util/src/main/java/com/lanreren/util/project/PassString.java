/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.project;

/** A password; toString gives the clear text. */
public record PassString(String clear) {

    public static final PassString EMPTY = new PassString("");

    public static PassString of(String pClear) {
        return new PassString(pClear);
    }

    @Override
    public String toString() {
        return clear;
    }
}
