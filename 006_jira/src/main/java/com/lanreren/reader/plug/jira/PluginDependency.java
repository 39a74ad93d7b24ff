package com.lanreren.reader.plug.jira;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

/**
 * Defines the dependencies required for the JIRA plugin.
 * <p>
 * This class provides a list of JAR files that are necessary for the JIRA plugin to function correctly.
 * </p>
 */
public class PluginDependency implements PluginDependencyInterface {
    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns the URLs of the JAR files required for the JIRA plugin,
     * specifically those starting with "jackson-", "jsoup-".
     * </p>
     *
     * @return An array of URLs pointing to the required JAR files.
     */
    @Override
    public String[] getUrlArray() throws IOException {
        // Prefixes are matched against jar names bundled with the application; "jackson-" supplies
        // the ObjectMapper used by JiraVersionManager.
        return PluginDependencyInterface.getJarsInApp("jackson-", "jsoup-");
    }
}
