/*
 * Supplies the plugin's dependency jars by asking the shared application jar lookup for those
 * matching the POI name prefixes.
 */
package com.lanreren.reader.plug.xlsxreq;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public final class Url implements PluginDependencyInterface
{
  @Override
  public String[] getUrlArray() throws IOException
  {
    String[] jarPrefix = new String[]{"poi-", "poi-ooxml-"};
    return PluginDependencyInterface.getJarsInApp(jarPrefix);
  }
}
