package com.lanreren.reader.pptxpoi;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

/**
 * Provides the list of additional jars required by this plugin.
 * 
 */
public final class Url implements PluginDependencyInterface
{

	/**
	 * The entries are jar name prefixes without versions, matched against the jars in the
	 * application.
	 */
	public String[] getUrlArray() throws IOException
	{
		return PluginDependencyInterface.getJarsInApp(new String[]
		{ "poi-", "poi-ooxml-", "poi-ooxml-schemas-", "xmlbeans-"
		});
	}

}
