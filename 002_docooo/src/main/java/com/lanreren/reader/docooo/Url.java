/*
 * Lists the four UNO runtime jars the plugin depends on, each built by appending a
 * backslash-separated file name to the binary path returned by JarHerper.
 */
package com.lanreren.reader.docooo;

import com.lanreren.util.helpers.JarHerper;
import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

/**
 * Jar depences for the plagin doc word uno.
 */
public final class Url implements PluginDependencyInterface {

    @Override
    public String[] getUrlArray() throws IOException {
        String lRootPath = JarHerper.getBinaryPath();

        return new String[] { lRootPath + "\\unoil-3.2.1.jar", lRootPath + "\\ridl-3.2.1.jar",
                lRootPath + "\\juh-3.2.1.jar", lRootPath + "\\jurt-3.2.1.jar", };

    }

}
