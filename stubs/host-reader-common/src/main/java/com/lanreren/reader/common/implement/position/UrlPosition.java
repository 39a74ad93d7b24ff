/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it); joined from 007_redmine. */
package com.lanreren.reader.common.implement.position;

import com.lanreren.reader.common.api.PositionInterface;

import java.io.File;
import java.net.URI;

/**
 * Contains the position, made of the uri of the issue in Redmine.
 */
public class UrlPosition extends AbstractPosition {

   /**
    * URL of the page.
    */
   private URI url;

   /**
    * Identifiant of the page. 
    */
   private String pageId;

    /**
     * Create a new UrlPosition without URL nor page identifier.
     * @param pFile Source file of the element.
     * @param pDistance Distance from the beginning of the file of the element.
     */
   public UrlPosition(File pFile, int pDistance) {
      super(pFile, pDistance);
   }

    /**
     * Create a new UrlPosition.
     * @param pFile Source file of the element.
     * @param pDistance Distance from the beginning of the file of the element.
     * @param pUrl URL of the page.
     * @param pPageId Page identifier.
     */
    public UrlPosition(File pFile, int pDistance, URI pUrl, String pPageId) {
        super(pFile, pDistance);
        this.url = pUrl;
        this.pageId = pPageId;
    }

    public String getPosInFile() {
        return this.pageId;
    }

    public String getSectionID() {
        return "";
    }

    @Override
    public int compareTo(PositionInterface pCompared) {
        UrlPosition lCompared = (UrlPosition) pCompared;
        int i = this.file.getAbsolutePath().compareToIgnoreCase(lCompared.file.getAbsolutePath());
        if (i != 0) {
            return i;
        }
        return this.distance - lCompared.distance;
    }

    /**
     * Get the link that point toward that position.
     * @param pTextToDisplay Text of the link.
     * @param pParameter Other parameters to add to the link.
     * @param pToolTipText Text for the bubble text, not used.
     * @return The html link.
     */
    public String toHtmlLink(String pTextToDisplay, String pParameter, String pToolTipText) {
        StringBuilder lWriter = new StringBuilder("<a href='");
        lWriter.append(this.url.toString());
        lWriter.append("'");
        if (pParameter != null) {
            lWriter.append(pParameter);
        }
        lWriter.append(">");
        lWriter.append(pTextToDisplay);
        lWriter.append("</a>");
        return lWriter.toString();
    }

    public AbstractPosition prototype() {
        return new UrlPosition(this.file, this.distance, this.url, this.pageId);
    }

    /**
     * @return The URI of the page.
     */
    public String getUri() {
        return this.url.toString();
    }
}
