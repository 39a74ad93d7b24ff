/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.project;

import java.util.regex.Pattern;

/** A regular expression setting. */
public record RegExString(String expression) {

    /** True when the whole text matches. */
    public boolean check(String pText) {
        return Pattern.matches(expression, pText);
    }
}
