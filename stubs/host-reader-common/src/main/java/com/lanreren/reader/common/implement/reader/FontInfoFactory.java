/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.reader;

import com.lanreren.reader.common.api.FontInfo;

/** Makes font information. */
public class FontInfoFactory {

    private record Font(String getFontName, float getFontSize, String getFontStyleName) implements FontInfo {
    }

    public FontInfo createFontInformation(String pName, float pSize, String pStyleName) {
        return new Font(pName, pSize, pStyleName);
    }
}
