package com.lanreren.reader.docxpoi;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

/** LanreRen Java-System arranges dynamic loading of plugin Jars.
 *
 *  This URL class provides list of necessary JAR libraries.
 *
 */
public final class Url implements PluginDependencyInterface {

    // java class to return the JAR of plugins
	public String[] getUrlArray() throws IOException {
		// The Apache POI, XMLBeans and Log4j API libraries this plugin needs at runtime.
		return PluginDependencyInterface.getJarsInApp(new String[] {"poi-", "poi-ooxml-", "poi-ooxml-schemas-", "xmlbeans-", "log4j-api-"} );
	}

}
