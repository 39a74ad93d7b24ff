/*
 * Plugin entry point: it hands a .doc reader and the value 0x0FFFFF to TextReaderDefault and
 * reports only numbered headings and style names as supported features.
 */
package com.lanreren.reader.docpoi;

import com.lanreren.reader.common.api.ReaderText;
import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/**
 * This class is the main entry point for the plugin.
 */
public final class ImplPlugin extends TextReaderDefault implements PluginInterface {

	public ImplPlugin() {
		super(new ImplDocumentWordHWPF(), 0x0FFFFF);
	}

	@Override
	public boolean doesImplement(ReaderText.Features pFeature) {
		switch(pFeature) {
			case NUMBERED_HEADINGS:
				return true;
			case STYLE_NAME:			
				return true;
			default:
				return false;
		}
	}
}
