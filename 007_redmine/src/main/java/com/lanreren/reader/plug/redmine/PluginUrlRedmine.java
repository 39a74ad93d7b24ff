/*
 * Supplies the plugin's dependency URLs by handing getJarsInApp the jar name prefixes of the
 * Redmine API, Jackson, HTTP client and JSON libraries.
 */
package com.lanreren.reader.plug.redmine;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public final class PluginUrlRedmine implements PluginDependencyInterface {

	@Override
	public String[] getUrlArray() throws IOException {
		return PluginDependencyInterface.getJarsInApp(
				"redmine-java-api-",
				"jackson-",
				"httpcore-",
				"httpclient-",
				"json-");
	}

}
