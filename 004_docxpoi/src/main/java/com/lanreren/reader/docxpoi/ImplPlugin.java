package com.lanreren.reader.docxpoi;

import com.lanreren.reader.common.api.ReaderText;
import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/** Support for MS DOCX files - OpenXML specification
 *
 *  Capabilities of Apache POI are used.
 *
 */
public final class ImplPlugin extends TextReaderDefault implements PluginInterface {

	/**
	 * Mask 0xF_FFFF has the low 20 bits set (1048575).
	 */
	public ImplPlugin(){
		// 20 bit mask
		super(new ImplDocumentDocxPoi(),0xF_FFFF );
	}

	/** return true if given capability is implemented */
    public boolean doesImplement(ReaderText.Features pFeature)   {
    	// Only numbered headings and style names are reported as supported.
    	switch(pFeature) {
    	case NUMBERED_HEADINGS: return true;
    	case STYLE_NAME:        return true;
    	default: return false;
    	}
    }
}
