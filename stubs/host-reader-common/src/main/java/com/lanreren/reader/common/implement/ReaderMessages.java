/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement;

import java.util.ResourceBundle;

/** Texts of the readers. */
public final class ReaderMessages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.lanreren.reader.common.implement.messages");

    private ReaderMessages() {
    }

    public static String getString(String pKey) {
        return BUNDLE.getString(pKey);
    }
}
