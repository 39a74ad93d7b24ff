/*
 * Reads Confluence pages over the REST content API and returns them as rows with one column per
 * standard field. open fetches every batch by following each response's next link, gathers all
 * page objects into one array, keeps the server's base URL and builds the field mapping. read, eof
 * and getPosition then walk that array with a shared index, each turning the current entry into a
 * Page. open must run before these, and closeFile clears all state, so the reader has to be opened
 * again before further reads.
 */
package com.lanreren.reader.plug.confluence;

import com.lanreren.reader.common.api.CmsPlugin;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.reader.common.implement.cms.ConnectionFile;
import com.lanreren.reader.common.implement.cms.FieldMapping;
import com.lanreren.reader.common.implement.position.UrlPosition;
import com.lanreren.util.helpers.ConnectionHelper;
import com.lanreren.util.lang.HttpStatusException;
import com.lanreren.util.plugin.PluginInterface;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.PropertyDefinition;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import kong.unirest.GetRequest;
import kong.unirest.Unirest;
import kong.unirest.json.JSONArray;

public class ConfluenceReader implements ReaderObject, PluginInterface, CmsPlugin {

    private static final String REST_API_SUFFIX = "/rest/api/content";

    private ConnectionFile connect;
    /**
     * Every page object from all fetched batches, in server order; null until open and after
     * closeFile.
     */
    private JSONArray pages;

    private FieldMapping<Page> mapping;
    /**
     * Index of the entry the next read returns; it runs from 0 up to pages.length().
     */
    private int pageIndex;

    /**
     * Prefix for each page's relative web link, so positions and URL columns hold full addresses.
     */
    private String baseUrl;

    @Override
    public void open(File file) throws IOException {
        ConnectionHelper.checkNetworkAccess(3);
        connect = ConnectionFile.create(file, REST_API_SUFFIX);

        // Clears Unirest's shared global configuration, so settings left from earlier use do not
        // carry into these requests.
        Unirest.config().reset();
        // The server gives a limited batch of pages at a time: follow the next link up to the last batch
        String next = REST_API_SUFFIX + "?expand=body.storage,metadata.properties,version";
        this.pages = new JSONArray();
        while (next != null) {
            GetRequest request;
            // Without a login the request is anonymous; with one it uses basic auth, sending an
            // empty password when none is set.
            if (connect.getLogin().isEmpty()) {
                request = Unirest
                        .get(connect.getServer() + next)
                        .header("Accept", "application/json");
            } else {
                request = Unirest
                        .get(connect.getServer() + next)
                        .header("Accept", "application/json").basicAuth(connect.getLogin().get(),
                                connect.getPassword().orElse(PassString.EMPTY).toString());
            }
            var asJson = request.asJson();
            // A 403 is reported first with the login name, or "anonymous", because it means a
            // rights problem, not a server fault.
            if (asJson.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new IOException(String.format("Access to the query is not granted for the user: %s.",
                        connect.getLogin().orElse("anonymous")));
            }
            // Any other non-success status stops the whole load, so pages from earlier batches are
            // discarded.
            if (!asJson.isSuccess()) {
                throw new HttpStatusException(asJson.getStatus(), "HTTP " + asJson.getStatus() + " " + asJson.getStatusText());
            }
            var root = asJson.getBody();
            // Results are appended, so three batches of 25, 25 and 10 give one array of 60 pages.
            for (Object page : (JSONArray) root.getObject().get("results")) {
                this.pages.put(page);
            }

            var links = root.getObject().getJSONObject("_links");
            // Each batch overwrites the base, so the value from the last batch is kept.
            this.baseUrl = links.getString("base");
            // Without a next link this becomes null and ends the loop; the link is a path appended
            // to the server address.
            next = links.optString("next", null);
        }

        // Reset only after every batch has loaded, so reading starts at the first page.
        this.pageIndex = 0;
        this.mapping = new FieldMapping<>();
        Page.mapStandardFields(mapping);
    }

    @Override
    public void closeFile() throws IOException {
        this.baseUrl = null;
        this.connect = null;
        this.mapping = null;
        this.pageIndex = 0;
        this.pages = null;
    }

    @Override
    public Reader prototype() {
        return new ConfluenceReader();
    }

    @Override
    public String[] getExtensions() {
        return new String[] { "confluence" };
    }

    public File getFile() {
        return connect.getFile();
    }

    @Override
    public boolean eof() {
        // For 3 pages, the third read leaves the index at 3, so eof becomes true.
        return pageIndex >= pages.length();
    }

    @Override
    public PositionInterface getPosition() throws IOException {
        // Past the end there is no page to point to, so the position carries only the file and
        // index 0.
        if (eof())
            return new UrlPosition(connect.getFile(), 0);
        // The entry is parsed again on each call, which gives the position the page URL and id.
        var page = Page.getPage(pages, pageIndex, baseUrl);
        return new UrlPosition(connect.getFile(), pageIndex, URI.create(page.url()), page.id());
    }

    @Override
    public Object[] read() throws IOException {
        // Precondition is that eof() is false; the post-increment moves to the next entry even if
        // mapping then fails.
        var page = Page.getPage(pages, pageIndex++, baseUrl);
        return mapping.getColumnValues(page);
    }

    @Override
    public String[] getColumnNames() {
        return this.mapping.getColumnNames();
    }

    @Override
    public void checks(File file) throws IOException, UnsupportedOperationException {
        // Only parses the connection file, without contacting the server or changing the loaded
        // pages.
        this.connect = ConnectionFile.create(file, REST_API_SUFFIX);
    }

    @Override
    public String getCmsName() {
        return "Confluence";
    }

    @Override
    public Icon getCmsIcon() {
        return new ImageIcon(ConfluenceReader.class.getResource("/plugin-confluence-icon-16x16.png"));
    }

    @Override
    public List<PropertyDefinition> getCmsConnectionProperties() {
        // Default values shown when the user sets up a new connection: the login and password
        // start empty.
        URI defaultServer = URI.create("https://your_domain/projects/redmine/issues?query_id=1234");
        String defaultLogin = "";
        PassString defaultPass = PassString.EMPTY;
        var props = ConnectionFile.Content.getCmsMainSettings(defaultServer, defaultLogin, defaultPass);
        // Drop the generic settings this reader does not use
        props.stream().filter(p -> p.getID().equals("filterIdRegex")).findAny().ifPresent(p -> props.remove(p));
        props.stream().filter(p -> p.getID().equals("limit")).findAny().ifPresent(p -> props.remove(p));
        props.stream().filter(p -> p.getID().equals("fieldMapping")).findAny().ifPresent(p -> props.remove(p));
        return props;
    }

    @Override
    public URI getCmsHelpPage() {
        return URI.create("https://docs.example/manual/ref_input_formats.html#confluence-reader");
    }
}
