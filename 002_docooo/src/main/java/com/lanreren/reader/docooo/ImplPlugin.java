/*
 * Registers the UNO document reader as a plugin by handing a new ImplDocumentWordUno and the value
 * 16383 to TextReaderDefault, and reports support for numbered headings and style names only.
 */
package com.lanreren.reader.docooo;

import com.lanreren.reader.common.api.ReaderText;
import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/**
 * Plugin OpenOffice implémentation.
 */
public final class ImplPlugin extends TextReaderDefault implements PluginInterface {

    public ImplPlugin() {
        super(new ImplDocumentWordUno(), 16383);
    }

    @Override
    public boolean doesImplement(ReaderText.Features pFeature) {
        // Every feature other than these two answers false.
        switch (pFeature) {
        case NUMBERED_HEADINGS:
            return true;
        case STYLE_NAME:
            return true;
        default:
            return false;
        }
    }
}
