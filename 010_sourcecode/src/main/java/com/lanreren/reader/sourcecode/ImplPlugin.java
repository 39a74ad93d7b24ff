package com.lanreren.reader.sourcecode;

import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/**
 * SourceCode plugin implementation, which reads only comments.
 *
 */
public final class ImplPlugin extends TextReaderDefault implements PluginInterface {

    /**
     * Default construct.
     */
    @SuppressWarnings("MagicNumber")
    public ImplPlugin() {
        // Each plugin owns a new ImplReaderSource connector; the number is passed unchanged to
        // TextReaderDefault.
        super(new ImplReaderSource(), 0xffff);
    }

}
