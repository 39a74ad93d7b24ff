/*
 * Asks getJarsInApp for the application jars whose names start with these prefixes: the HTTP, JSON
 * and HTML libraries the plugin uses.
 */
package com.lanreren.reader.plug.confluence;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public class PluginDependency implements PluginDependencyInterface {

    @Override
    public String[] getUrlArray() throws IOException {
        return PluginDependencyInterface.getJarsInApp(new String[] { "unirest-java-", "jsoup-", "json-", "httpclient-",
                "httpcore-" });
    }
}
