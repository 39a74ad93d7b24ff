/*
 * Locates the POI and POI scratchpad jars in the application, by name prefix, as this plugin's
 * dependencies.
 */
package com.lanreren.reader.docpoi;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public final class Url implements PluginDependencyInterface {

	@Override
	public String[] getUrlArray() throws IOException {
		return PluginDependencyInterface.getJarsInApp(new String[]{"poi-", "poi-scratchpad-"});
	}

}
