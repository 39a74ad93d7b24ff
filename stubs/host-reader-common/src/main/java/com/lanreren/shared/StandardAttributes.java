/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.shared;

/** The reserved system attributes of Lanreren. */
public enum StandardAttributes {
    ID, TITLE, TEXT, VERSION, POSITION, COVERAGE_DOC, COVERAGE_POS, COVERAGE_STATUS, COVERAGE_VERSIONCOV;

    /** The attribute of that name, ignoring case, or null. */
    public static StandardAttributes from(String pName) {
        for (StandardAttributes lAttribute : values()) {
            if (lAttribute.name().equalsIgnoreCase(pName)) {
                return lAttribute;
            }
        }
        return null;
    }

    public boolean isSystem() {
        return true;
    }
}
