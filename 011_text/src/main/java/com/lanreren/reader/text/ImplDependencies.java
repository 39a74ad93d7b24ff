package com.lanreren.reader.text;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

/**
 * This class provides access to all needed jars (dependencies)
 */
public class ImplDependencies
        implements PluginDependencyInterface {
    @Override
    public final String[] getUrlArray ()
            throws IOException {
        // Supplies the juniversalchardet jar needed by the UniversalDetector used in
        // ImplReaderTxt.
        return PluginDependencyInterface.getJarsInApp(new String[] { "juniversalchardet-" });
    }
}
