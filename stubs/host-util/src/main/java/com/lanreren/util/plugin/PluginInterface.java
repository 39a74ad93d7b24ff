/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.plugin;

/** Marker of a plug-in's main class. */
public interface PluginInterface {
}
