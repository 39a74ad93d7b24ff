/*
 * Declares the plugin's extra library dependency: the jar name prefix for juniversalchardet is
 * passed to getJarsInApp, and its result is returned unchanged.
 */
package com.lanreren.reader.sourcecode;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

/**
 * {@link PluginDependencyInterface} dependencies
 *
 */
@SuppressWarnings("ProhibitedExceptionDeclared")
public class ImplDependencies implements PluginDependencyInterface {

    @Override
    public final String[] getUrlArray() throws IOException {
        return PluginDependencyInterface.getJarsInApp(new String[]{
            "juniversalchardet-"
        });
    }

}
