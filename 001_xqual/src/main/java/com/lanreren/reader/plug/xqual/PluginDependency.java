/*
 * Asks the plugin helper for the application's jars matching these library names, reporting them
 * as this plugin's dependencies.
 */
package com.lanreren.reader.plug.xqual;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public class PluginDependency implements PluginDependencyInterface {
		
	public String[] getUrlArray() throws IOException {
		return PluginDependencyInterface.getJarsInApp(new String[] {"jackson-", "jakarta.", "jsoup-", "logback-", "commons-", "flatlaf-", "snakeyaml-"} );
	}
}
