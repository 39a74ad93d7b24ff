/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.api;

import com.lanreren.util.project.PropertyDefinition;

import java.net.URI;
import java.util.List;

import javax.swing.Icon;

/** A reader of a server (content management system) named in a connection file. */
public interface CmsPlugin {

    String getCmsName();

    Icon getCmsIcon();

    List<PropertyDefinition> getCmsConnectionProperties();

    URI getCmsHelpPage();
}
