/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.helpers;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.File;
import java.net.URISyntaxException;

/** Where the application's jars are. */
public final class JarHerper {

    private JarHerper() {
    }

    /** Folder of the jar (or classes folder) the class was loaded from. */
    public static File getJarDir(Class<?> pClass) {
        try {
            File lLocation = new File(pClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            return lLocation.isFile() ? lLocation.getParentFile() : lLocation;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The application folder: the folder of the jar that holds the host API. */
    public static String getBinaryPath() {
        return getJarDir(PluginDependencyInterface.class).getAbsolutePath();
    }
}
