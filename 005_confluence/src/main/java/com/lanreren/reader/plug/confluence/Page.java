/*
 * Holds one Confluence page as a record and builds it from one entry of the content list. getPage
 * reads the id, title, web link, storage body and version number from the JSON, adds the base URL
 * to the link and turns the body markup into plain text with Jsoup. mapStandardFields registers
 * the record's accessors under the standard attributes, so FieldMapping can turn a Page into
 * column values.
 */
package com.lanreren.reader.plug.confluence;

import com.lanreren.reader.common.implement.cms.FieldMapping;
import com.lanreren.shared.StandardAttributes;

import kong.unirest.json.JSONArray;

import org.jsoup.Jsoup;

public record Page(String id, String title, String text, String url, String version) {

    /**
     * Writes the page's fields to standard output.
     */
    public void print() {
        System.out.print("**************** " + id + " " + title + "\n");
        System.out.print("URL = " + url + "\n");
        System.out.print("content = " + text + "\n");
        System.out.print("version = " + version + "\n");
        System.out.print("\n");
    }

    public static Page getPage(JSONArray pages, int pageIndex, String baseUrl) {
        var pageInfo = pages.getJSONObject(pageIndex);
        String id = pageInfo.getString("id");
        String title = pageInfo.getString("title");
        var urlraw = pageInfo.getJSONObject("_links").getString("webui");
        // A base of /wiki plus a link of /spaces/A/pages/7 gives /wiki/spaces/A/pages/7.
        String url = baseUrl + urlraw;
        var textraw = pageInfo.getJSONObject("body").getJSONObject("storage").getString("value");
        if (textraw == null) {
            textraw = "";
        }
        // The storage body is markup; wholeText keeps the text of every node, whitespace included,
        // and drops the tags.
        String text = Jsoup.parse(textraw).wholeText();
        // Only the number is kept from the version object.
        String version = pageInfo.getJSONObject("version").getString("number");
        return new Page(id, title, text, url, version);
    }

    public static void mapStandardFields(FieldMapping<Page> mapping) {
        mapping.addStandardField(i -> i.id(), StandardAttributes.ID);
        mapping.addStandardField(i -> i.title(), StandardAttributes.TITLE);
        mapping.addStandardField(i -> i.text(), StandardAttributes.TEXT);
        // The page URL is the value used for the position attribute.
        mapping.addStandardField(i -> i.url(), StandardAttributes.POSITION);
        mapping.addStandardField(i -> i.version(), StandardAttributes.VERSION);
    }
}
