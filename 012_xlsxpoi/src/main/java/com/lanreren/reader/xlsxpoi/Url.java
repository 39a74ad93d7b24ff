/*
 * Lists the plugin's dependency jars by passing the name prefixes "poi-" and "poi-ooxml-" to
 * PluginDependencyInterface.getJarsInApp.
 */
package com.lanreren.reader.xlsxpoi;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public final class Url implements PluginDependencyInterface {

	/**{@inheritDoc}*/
	@Override
	public String[] getUrlArray() throws IOException {
		// The reader uses both core POI classes and the XSSF workbook classes.
		return PluginDependencyInterface.getJarsInApp(new String[] { "poi-", "poi-ooxml-" });
	}

}
