/*
 * Reads an OpenDocument text file through the office suite's UNO API and feeds its text into a
 * CircularBuffer along with font and chapter information. open must come first: it validates the
 * file, finds the installation folder, refuses to run while the office application is already up,
 * connects over a socket, loads the document hidden and prepares an enumeration of the top-level
 * text elements. Each readSomething call then consumes one element, either a paragraph or a table,
 * and detects headings to advance a shared chapter counter and the current ChapterPosition that
 * write attaches to all following text. hasMore reports whether elements remain, and closeFile
 * closes the document, disconnects and clears this state.
 */
package com.lanreren.reader.docooo;

import com.lanreren.reader.common.api.FontInfo;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.ChapterPosition;
import com.lanreren.reader.common.implement.reader.FontInfoFactory;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;
import com.lanreren.util.helpers.FileHelper;
import com.lanreren.util.helpers.JarHerper;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.table.XCell;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import ooo.connector.BootstrapSocketConnector;

import org.apache.commons.io.FilenameUtils;

/**
 * Specification and implementation of traversal of a text document using the UNO API.
 */

public final class ImplDocumentWordUno implements TextReaderDefaultConnector {

    /**
     * Java property giving the OpenOffice installation path.
     */
    public static final String PROPERTY_OOO_PATH = "com.lanreren.ooopath";

    /**
     * Created in open from the installation folder and used to obtain the component context;
     * closeFile disconnects it when it is set.
     */
    private BootstrapSocketConnector bootstrapSocketConnector;

    /**
     * paragraph enumeration.
     */
    private XEnumeration xParagraphEnumeration;

    /**
     * doc content.
     */
    private XTextDocument aTextDocument;

    /**
     * file we're working on.
     */
    private File file;

    /**
     * position of the current chapter.
     */
    private ChapterPosition chapterPosition;

    /**
     * number of the current chapter.
     */
    private HeadingNumber chapterNumber;

    /** {@inheritDoc} */
    @Override
    public void open(File pFilePath) throws IOException {

        // Stored before any check, so getInitialPosition and every ChapterPosition built later
        // refer to this file.
        file = pFilePath;
        if (!isReadableExtension(pFilePath)) {
            throw new UnsupportedOperationException("Bad file format " + FilenameUtils.getExtension(pFilePath.getName()));
        }
        if (!pFilePath.exists()) {
            throw new FileNotFoundException(pFilePath.getAbsolutePath());
        }

        // find the OOo executable path :
        String lObjOooExeFolder = System.getProperty(PROPERTY_OOO_PATH);
        // Without the system property, the path is read from a properties file in the jar's
        // folder; a missing file or a read error leaves the value null, which is reported as an
        // IOException just below.
        if (lObjOooExeFolder == null) {
            File lFile = new File(JarHerper.getJarDir(getClass()), "com.lanreren.reader.plug.docooo.properties");
            // should be created on installation.
            if (lFile.exists()) {
                try {
                    FileInputStream lStream = FileHelper.safeOpenInputStream(lFile);
                    Properties prop = new Properties();
                    prop.load(lStream);
                    lStream.close();
                    lObjOooExeFolder = prop.getProperty(PROPERTY_OOO_PATH);
                } catch (IOException ignored) {
                }
            }
        }

        if (lObjOooExeFolder == null) {
            throw new IOException("Missing java property '" + PROPERTY_OOO_PATH + "'.\nPlease try to uninstall and install the software again.");
        }

        File lExeFolder = new File(lObjOooExeFolder);
        if (!lExeFolder.exists()) {
            throw new IOException("Wrong OpenOffice path : " + lObjOooExeFolder + "\nPlease try to uninstall and install the software again.");
        }

        // The counter restarts for each opened file, and the initial position is given a
        // HeadingNumber built from it instead of the counter object that readSomething goes on to
        // increment.
        chapterNumber = new HeadingNumber();
        chapterPosition = new ChapterPosition(file, new HeadingNumber(chapterNumber), "");

        // A soffice.bin found on the first check gets three seconds before the second check; if
        // soffice.bin or soffice.exe is still listed, open fails. Because isRunning only supports
        // Windows, open throws UnsupportedOperationException elsewhere.
        if (Helper.isRunning("soffice.bin")) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
        }

        if (Helper.isRunning("soffice.bin") || Helper.isRunning("soffice.exe")) {
            throw new IOException("Please close OpenOffice.org Writer application first.");
        }

        XComponentContext lXContext = null;
        // Bootstrap failures are wrapped in an IOException whose message is this class name, as
        // are the UNO exceptions further down.
        this.bootstrapSocketConnector = new BootstrapSocketConnector(lObjOooExeFolder);
        try {
            lXContext = bootstrapSocketConnector.connect();
        } catch (BootstrapException lBootstrapException) {
            throw new IOException(getClass().toString(), lBootstrapException);
        }

        // The service manager creates the Desktop service, whose XComponentLoader interface is
        // what loads documents.
        XMultiComponentFactory lMCF = lXContext.getServiceManager();

        // object we get :
        Object lObjOooDesktop;
        try {
            lObjOooDesktop = lMCF.createInstanceWithContext("com.sun.star.frame.Desktop", lXContext);
        } catch (com.sun.star.uno.Exception e) {
            throw new IOException(getClass().toString(), e);
        }

        XComponentLoader lXCompLoader = UnoRuntime.queryInterface(XComponentLoader.class,
                lObjOooDesktop);

        String lUrl = pFilePath.toURI().toURL().toString().replace("file:/", "file:///");

        // The single "Hidden" property set to true loads the document without showing a window;
        // "_blank" asks for a new frame and 0 sets no frame search flags.
        PropertyValue[] lProperties = new PropertyValue[1];
        lProperties[0] = new PropertyValue();
        lProperties[0].Name = "Hidden";
        lProperties[0].Value = Boolean.TRUE;

        XComponent lComp = null;
        try {
            lComp = lXCompLoader.loadComponentFromURL(lUrl, "_blank", 0, lProperties);
        } catch (com.sun.star.io.IOException e) {
            throw new IOException(getClass().toString(), e);
        } catch (com.sun.star.lang.IllegalArgumentException e) {
            throw new IOException(getClass().toString(), e);
        }

        aTextDocument = UnoRuntime.queryInterface(XTextDocument.class, lComp);

        XText lText = aTextDocument.getText();
        // The enumeration yields top-level paragraphs and tables in document order; readSomething
        // takes exactly one element from it per call.
        XEnumerationAccess lXEnumerationAccess = UnoRuntime
                .queryInterface(XEnumerationAccess.class, lText);

        // Get the enumeration for all paragraphs in the text document
        xParagraphEnumeration = lXEnumerationAccess.createEnumeration();
    }

    @Override
    public void closeFile(File pPath) throws IOException {
        // Short pauses before closing and after disconnecting surround the shutdown of the office
        // process.
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
        try {
            if (aTextDocument != null) {
                XCloseable lXCloseable = UnoRuntime.queryInterface(XCloseable.class, aTextDocument);
                try {
                    // Passing false keeps ownership here, so a veto raises CloseVetoException and
                    // the document is then disposed instead; a DisposedException from an already
                    // gone document is ignored.
                    lXCloseable.close(false);
                } catch (CloseVetoException ignored) {
                    XComponent lComponent = UnoRuntime.queryInterface(XComponent.class, aTextDocument);
                    lComponent.dispose();
                }
            }
        } catch (DisposedException ignored) {
        }

        if (bootstrapSocketConnector != null) {
            bootstrapSocketConnector.disconnect();
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
        // Nulling the enumeration makes hasMore return false once the file is closed.
        chapterNumber = null;
        chapterPosition = null;
        xParagraphEnumeration = null;
        aTextDocument = null;
    }

    /**
     * Consumes one top-level element per call and returns without writing anything once the
     * enumeration is exhausted. A paragraph produces at most one write, as type 1 when it is a
     * heading and type 0 otherwise; each table cell with text produces its own type 8 write.
     */
    @Override
    public void readSomething(CircularBuffer pBuffer) throws IOException {

        String paraStyleName = null;
        short paraNumberingLevel = 0;
        String paraNumberingStyleName = "";
        XTextContent lXParagraphTextElement = null;
        FontInfo font = null;
        try {
            if (!xParagraphEnumeration.hasMoreElements()) {
                // we reached the end of the document
                return;
            }
            lXParagraphTextElement = UnoRuntime.queryInterface(XTextContent.class,
                    xParagraphEnumeration.nextElement());

            XServiceInfo lXParagraphServiceInfo = UnoRuntime.queryInterface(XServiceInfo.class,
                    lXParagraphTextElement);

            if (lXParagraphServiceInfo.supportsService("com.sun.star.text.Paragraph")) {
                XEnumerationAccess lXParaEnumerationAccess = UnoRuntime
                        .queryInterface(XEnumerationAccess.class, lXParagraphTextElement);

                XEnumeration lXTextPortionEnum = lXParaEnumerationAccess.createEnumeration();

                /*
                 * we iterate over the text portions of the paragraph.
                 */
                StringBuilder txt = new StringBuilder();
                while (lXTextPortionEnum.hasMoreElements()) {
                    XTextRange lXTextPortion = UnoRuntime.queryInterface(XTextRange.class,
                            lXTextPortionEnum.nextElement());

                    // The first portion whose font properties can be read supplies the font and
                    // style name for the whole paragraph.
                    if (font == null) {
                        // Get the first font
                        font = readFont(pBuffer.getFontFactory(), lXTextPortion);
                        if (font != null) {
                            paraStyleName = font.getFontStyleName();
                        }
                    }
                    XPropertySet lXPropertySet = UnoRuntime.queryInterface(XPropertySet.class,
                            lXTextPortion);

                    String lType = (String) lXPropertySet.getPropertyValue("TextPortionType");
                    // These are overwritten by every portion, so the values from the last portion
                    // decide the outline-based heading check.
                    paraNumberingLevel = (Short) lXPropertySet.getPropertyValue("NumberingLevel");
                    paraNumberingStyleName = (String) lXPropertySet.getPropertyValue("NumberingStyleName");

                    // bookmark portions are skipped
                    if (!lType.equals("Bookmark")) {
                        txt.append(lXTextPortion.getString());
                    }
                }

                // Empty paragraphs write nothing and leave the chapter unchanged.
                if (txt.length() > 0) {
                    // A heading level from the style name wins; outline numbering is consulted
                    // only when the style name gives none.
                    int headingLevel = getHeadingLevelFromStyleName(paraStyleName);
                    if (headingLevel < 0) {
                        headingLevel = getHeadingLevelFromOutlineNumbering(paraNumberingStyleName, paraNumberingLevel);
                    }

                    if (headingLevel >= 1) {
                        // Example: a level 2 heading increments index 1 of the counter, and its
                        // text becomes the title of the new ChapterPosition that write attaches to
                        // this paragraph and to the text after it.
                        chapterNumber.increment(headingLevel - 1);
                        final String chapterTitle = txt.toString();
                        chapterPosition = new ChapterPosition(file, new HeadingNumber(chapterNumber), chapterTitle);

                        write(txt.toString(), pBuffer, 1, font);
                    } else {
                        write(txt.toString(), pBuffer, 0, font);
                    }
                }
            } else if (lXParagraphServiceInfo.supportsService("com.sun.star.text.TextTable")) {
                XTextTable lTable = UnoRuntime.queryInterface(XTextTable.class, lXParagraphTextElement);
                // Cells are visited in the order getCellNames returns them, each written
                // separately.
                String[] lObjCellNames = lTable.getCellNames();

                for (int i = 0; i < lObjCellNames.length; i++) {
                    XCell lObjCell = lTable.getCellByName(lObjCellNames[i]);

                    XEnumerationAccess lCellAccess = UnoRuntime
                            .queryInterface(XEnumerationAccess.class, lObjCell);
                    // A cell with enumerable elements is read element by element, and a nested
                    // table throws UnsupportedOperationException instead of IOException; any other
                    // cell is read as one string through XText.
                    if (lCellAccess.hasElements()) {
                        XEnumeration lEnum = lCellAccess.createEnumeration();
                        while (lEnum.hasMoreElements()) {
                            Object lObjElem = lEnum.nextElement();

                            XServiceInfo lObjElemServiceInfo = UnoRuntime
                                    .queryInterface(XServiceInfo.class, lObjElem);

                            if (lObjElemServiceInfo.supportsService("com.sun.star.text.TextTable")) {
                                // nested tables are not supported
                                throw new UnsupportedOperationException(String.valueOf(getClass()) + toString()
                                        + "com.sun.star.text.TextTable is not managed");
                            } else if (lObjElemServiceInfo.supportsService("com.sun.star.text.TextContent")) {
                                XTextContent xtxt = UnoRuntime.queryInterface(XTextContent.class,
                                        lObjElem);
                                // As for paragraphs, the first readable font in the table is
                                // reused for every later cell in this call.
                                if (font == null) {
                                    font = readFont(pBuffer.getFontFactory(), xtxt);
                                    if (font != null) {
                                        paraStyleName = font.getFontStyleName();
                                    }
                                }
                                String txt = xtxt.getAnchor().getString();
                                if (txt.length() > 0) {
                                    // Table text keeps the current chapter position, so it stays
                                    // under the most recent heading.
                                    write(txt, pBuffer, 8, font);
                                }
                            }
                        }
                    } else {
                        XText obj = UnoRuntime.queryInterface(XText.class, lObjCell);
                        if (font == null) {
                            font = readFont(pBuffer.getFontFactory(), obj);
                            if (font != null) {
                                paraStyleName = font.getFontStyleName();
                            }
                        }
                        String txt = obj.getString();
                        if (txt.length() > 0) {
                            write(txt, pBuffer, 8, font);
                        }
                    }
                }
            }
        } catch (com.sun.star.uno.Exception e) {
            throw new IOException(getClass().toString(), e);
        }
    }

    /**
     * Reads the paragraph style, font name and character height from any object exposing
     * XPropertySet; a missing property returns null, so callers keep trying the next portion or
     * cell.
     */
    private <T> FontInfo readFont(FontInfoFactory pFontFactory, T pText) {
        XPropertySet lXPropertySet = UnoRuntime.queryInterface(XPropertySet.class, pText);
        String paraStyleName;
        String paraFontName;
        float paraCharHeight;
        try {
            paraStyleName = (String) lXPropertySet.getPropertyValue("ParaStyleName");
            paraFontName = (String) lXPropertySet.getPropertyValue("CharFontName");
            paraCharHeight = (Float) lXPropertySet.getPropertyValue("CharHeight");
        } catch (UnknownPropertyException | WrappedTargetException e) {
            return null;
        }
        return pFontFactory.createFontInformation(paraFontName, paraCharHeight, paraStyleName);
    }

    /**
     * Heading level from the "Outline" numbering style.
     */
    private int getHeadingLevelFromOutlineNumbering(String pParaNumberingStyleName, short pParaNumberingLevel) {
        // Example: style "Outline" at level 0 gives heading level 1 and at level 2 gives 3; any
        // other style or a negative level gives -1.
        if ("Outline".equals(pParaNumberingStyleName) && pParaNumberingLevel >= 0) {
            return pParaNumberingLevel + 1;
        }
        return -1;
    }

    /**
     * French and english version.
     */
    private int getHeadingLevelFromStyleName(String pParaStyleName) {

        // "Heading " is searched first and "Titre " only when it is absent, anywhere in the name;
        // only the one character after the prefix is read.
        int start = pParaStyleName.indexOf("Heading ");
        int len = "Heading ".length();
        if (start < 0) {
            start = pParaStyleName.indexOf("Titre ");
            len = "Titre ".length();
        }
        if (start < 0) {
            // not a heading
            return -1;
        }
        start += len;
        char c = pParaStyleName.charAt(start);
        if (c < '1' || c > '9') {
            // not a number
            return -1;
        }
        // Example: "Heading 3" gives start 8, character '3', result 3; "Titre 12" reads only '1'
        // and gives 1.
        return c - '1' + 1;
    }

    /**
     * The bit 4 is always added, so a heading is appended as 5, body text as 4 and table text as
     * 12; the buffer position is set first so the text is tagged with the latest chapter.
     */
    private void write(String pText, CircularBuffer pBuffer, int pType, FontInfo pFontInfo) {
        int option = pType | 4;
        pBuffer.setPosition(chapterPosition);
        pBuffer.append(pText, option, pFontInfo);
    }

    @Override
    public TextReaderDefaultConnector prototype() {
        // Returns a new, unopened reader that shares no state with this one.
        return new ImplDocumentWordUno();
    }

    /**
     * OpenOffice text extension.
     */
    @Override
    public String[] getExtensions() {
        return new String[] { "odt" };
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasMore() throws IOException {
        // False before open and after closeFile, when the enumeration is null.
        return xParagraphEnumeration != null && xParagraphEnumeration.hasMoreElements();
    }

    /** {@inheritDoc} */
    @Override
    public AbstractPosition getInitialPosition() {
        // Built with a null heading number and an empty title, independent of the chapter counter.
        return new ChapterPosition(file, null, "");
    }
}
