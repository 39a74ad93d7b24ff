package com.lanreren.reader.xlsxpoi;

import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/** <p>Implementation of a plugin to support xlsx files with poi.</p> */
public final class ImplPlugin extends TextReaderDefault implements PluginInterface {

	/**
	 * Each plugin instance gets a fresh reader; the number is passed unchanged to
	 * TextReaderDefault.
	 */
	public ImplPlugin() {
		super(new ImplReader(), 1048575);
	}

}
