/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.plugin;

import com.lanreren.util.helpers.JarHerper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Lists the jars a plug-in needs besides its own. */
public interface PluginDependencyInterface {

    String[] getUrlArray() throws IOException;

    /** Absolute paths of the jars in the application folder whose names start with one of the prefixes. */
    static String[] getJarsInApp(String... pPrefixes) throws IOException {
        File[] lJars = new File(JarHerper.getBinaryPath()).listFiles(
                f -> f.getName().endsWith(".jar") && Arrays.stream(pPrefixes).anyMatch(p -> f.getName().startsWith(p)));
        if (lJars == null) {
            throw new IOException("Unable to list the application folder " + JarHerper.getBinaryPath());
        }
        return Arrays.stream(lJars).map(File::getAbsolutePath).sorted().toArray(String[]::new);
    }
}
