/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.api;

/** The font of a line. */
public interface FontInfo {

    String getFontName();

    float getFontSize();

    String getFontStyleName();
}
