/*
 * Plugs XQual into the generic web reader by supplying an XqualClient, the xqual extension, a
 * display name, an icon and a help link. Its connection properties are the main server, login and
 * password settings with placeholder defaults, followed by one optional mapping property per field
 * the client reports, keyed by that field's from value.
 */
package com.lanreren.reader.plug.xqual;

import com.lanreren.reader.common.api.CmsPlugin;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.implement.cms.ConnectionFile;
import com.lanreren.util.plugin.PluginInterface;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.PropertyDefinition;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Reader for artifacts stored on a XQual server.
 */
public final class XqualReader extends GenericWebReader implements PluginInterface, CmsPlugin {

	// --------------------------------------------------------------------------------------------------------------------- //
	// Methods
	// --------------------------------------------------------------------------------------------------------------------- //
	
	@Override
	public Reader prototype() {
		// A new reader gets its own connection, artifact list and index.
		return new XqualReader();
	}
	
	@Override
	protected GenericWebClient createClient() {
		return new XqualClient();
	}

	@Override
	public String[] getExtensions() {
		return new String[] {"xqual" };
	}

	@Override
	public String getCmsName() {
		return "XQual";
	}

	@Override
	public Icon getCmsIcon() {
		return new ImageIcon(XqualReader.class.getResource("/plugin-xqual-icon-16x16.png"));
	}

	@Override
	public List<PropertyDefinition> getCmsConnectionProperties() {

		URI defaultServer = URI.create("https://your_domain/xqual/xstudio.web");
		String defaultLogin = "your_login";
		PassString defaultPass = PassString.of("your_password");
		ArrayList<PropertyDefinition> props = ConnectionFile.Content.getCmsMainSettings(defaultServer, defaultLogin, defaultPass);
		
		// An unconnected client is enough here because XqualClient returns its metadata as a fixed
		// list.
		GenericWebClient client = createClient();
		var metadatas =  client.fetchMetadata();
		if (metadatas != null) {
			for (var info : metadatas) {
				// The empty default leaves the field unmapped, as the property text tells the
				// user.
				PropertyDefinition prop = PropertyDefinition.of(
						info.from(),
						String.format("Mapping for %s", info.from()),
						String.format("Facultative.\nEnter the field name in Lanreren to present the value of %s field in %s system. If empty this field is not loaded.", 
								info.description(), this.getCmsName()),
						"");
				props.add(prop);
			}
		}
		return props;
	}

	@Override
	public URI getCmsHelpPage() {
		return URI.create("https://docs.example/manual/ref_input_formats.html#xqual-reader");
	}
}
