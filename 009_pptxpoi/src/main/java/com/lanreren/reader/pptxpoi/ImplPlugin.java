package com.lanreren.reader.pptxpoi;

import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/**
 * Text reader plugin to read Microsoft PowerPoint presentations with POI.
 * 
 */
public final class ImplPlugin extends TextReaderDefault implements PluginInterface
{
	/**
	 * Pairs the base reader with a POI-backed pptx connector.
	 */
	public ImplPlugin()
	{
		super(new ImplDocumentPptxPoi(), 16383);
	}

}
