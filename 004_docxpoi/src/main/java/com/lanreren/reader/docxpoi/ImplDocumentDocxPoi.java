/*
 * Turns a Word document loaded with Apache POI into text, images and positions appended to a
 * CircularBuffer, one top-level body element per readSomething call. open parses the package and
 * reads default fonts from the raw styles part. readSomething hands each element to recordObject,
 * which dispatches to handlers for paragraphs, tables and content controls; these recurse into
 * each other and into text-box content. Paragraph handling settles hidden or deleted content,
 * heading numbering, style name and font, then recordText sets a DocxPosition and appends
 * fragments whose flag bits come from section, bullet and cell mode. The counters paragraphNumber,
 * chapterNumber and chapterTitle, plus the complex field stack, carry state across calls, so open
 * must run before reading, and closeFile drops that state.
 */
package com.lanreren.reader.docxpoi;

import com.lanreren.reader.common.api.FontInfo;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;
import com.lanreren.util.helpers.FileHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import javax.imageio.ImageIO;

import org.apache.poi.EmptyFileException;
import org.apache.poi.UnsupportedFileFormatException;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTCell;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a very simple plugin that relies on POI library.
 */
public class ImplDocumentDocxPoi implements TextReaderDefaultConnector {



  /**
   * Tells recordText and appendText where text sits relative to a table: first cell of a row, a
   * later cell, a later body element inside the same cell, or outside any cell. Each value ORs its
   * own bits into the fragment flags, and any value other than NOT_A_CELL also makes appendText
   * split text at line breaks.
   */
  private enum CellMode
  {
    FIRST_OF_ROW, NEXT_CELL, SAME_CELL, NOT_A_CELL;
  };

  /**
   * Shared by all instances; used only for info, warn and error messages about unmanaged objects
   * and embedded pictures.
   */
  private static Logger staticLOGGER = LoggerFactory.getLogger(ImplDocumentDocxPoi.class);

  /** Property chapterNumber.     */
  private HeadingNumber chapterNumber;

  /** Property inputStream. */
  private InputStream inputStream;

  /** Property paragraphList. */
  private List<IBodyElement> paragraphList;

  /** Property paragraphIndex. */
  private int paragraphIndex;

  /**
   * Parsed package, set by open and nulled by closeFile; paragraph style lookups and heading
   * numbering read it during recording.
   */
  private XWPFDocument document;
  /**
   * Stored in every DocxPosition and in the initial position, so it stays null when a subclass
   * opens a bare stream without going through open(File).
   */
  protected File file;
  /**
   * Running paragraph counter shared by all record methods: recordText bumps it once per recorded
   * text, and tables, hidden cell paragraphs and fully deleted paragraphs bump it too, so
   * positions count content that was skipped.
   */
  private int paragraphNumber;
  /**
   * Text of the most recent heading paragraph; it goes into every later position until another
   * heading replaces it.
   */
  private String chapterTitle;
  /**
   * Font defaults read once in open, with null names and -1 sizes as "not set"; poixGetFontInfo
   * uses the character, paragraph and document pairs as its last three fallbacks, in that order.
   */
  private String defaultCharFontName;
  private float defaultCharFontSize;
  private String defaultParaFontName;
  private float defaultParaFontSize;
  private String defaultDocFontName;
  private float defaultDocFontSize;
  /**
   * Holds one entry per open complex field, each being the begin marker with that field's
   * instruction text appended; recordParagraph scans it to detect text inside a TOC field.
   */
  private Stack<String> complexFieldStack;


  @Override
  public void open( File pFilePath) throws IOException
  {
    // The file is kept before the stream is opened, so that closeFile can run on a parse failure
    // and positions can name the source.
    file = pFilePath;
    open(FileHelper.safeOpenInputStream(pFilePath));
  }

  /**
   * Parses the whole package at once, so later reads work on the in-memory body element list and
   * not on the stream.
   */
  protected void open(InputStream pStream) throws IOException {
    inputStream = pStream;

    try
    {
      document = new XWPFDocument(inputStream);
    }
    catch (final EmptyFileException | UnsupportedFileFormatException e)
    {
      // Releases the stream and resets all state before turning POI's format errors into an
      // IOException for the caller.
      closeFile(file);
      throw new IOException("File doesn't seem to be a valid OOXML (Office Open XML) file.",e);
    }
    // Only top-level body elements are indexed; table cells, content controls and text boxes are
    // reached by recursion from these elements.
    paragraphList = document.getBodyElements();
    paragraphIndex = 0;
    paragraphNumber = 0;
    complexFieldStack = new Stack<String>();
    defaultCharFontName = null;
    defaultCharFontSize = -1;
    // A null result means the styles part could not be read, and then every default stays at its
    // reset value.
    final CTStyles lowLevelStyle = poixGetRawStyles();
    if (lowLevelStyle != null) {
      final int size = lowLevelStyle.sizeOfStyleArray();
      // No break here, so among default character styles that carry run properties, the last one
      // in the styles array sets the defaults.
      for (int i = 0 ; i < size ; i++) {
        final CTStyle style = lowLevelStyle.getStyleArray(i);
        final boolean isDefault = style.isSetDefault();
        final String type = style.getType().toString();
        if (type.equals("character") && isDefault) {
          final CTRPr rpr = style.getRPr();
          if (rpr != null) {
            defaultCharFontName = FontUtils.getFontName(rpr);
            defaultCharFontSize = FontUtils.getFontSize(rpr);
          }
        }
      }
      defaultParaFontName = null;
      defaultParaFontSize = -1;
      // Unlike the character loop, this one stops at the first default paragraph style that has
      // run properties.
      for (int i = 0 ; i < size ; i++) {
        final CTStyle style = lowLevelStyle.getStyleArray(i);
        final boolean isDefault = style.isSetDefault();
        final String type = style.getType().toString();
        if (type.equals("paragraph") && isDefault) {
          final CTRPr rpr = style.getRPr();
          if (rpr != null) {
            defaultParaFontName = FontUtils.getFontName(rpr);
            defaultParaFontSize = FontUtils.getFontSize(rpr);
            break;
          }
        }

      }
      defaultDocFontName = null;
      defaultDocFontSize = -1;
      // Document-wide run defaults are the last fallback for fonts; both the docDefaults element
      // and its rPrDefault must be present or docRpr stays null.
      final CTRPr docRpr = lowLevelStyle.isSetDocDefaults() && lowLevelStyle.getDocDefaults().isSetRPrDefault() ?
          lowLevelStyle.getDocDefaults().getRPrDefault().getRPr() : null;
      if (docRpr != null) {
          defaultDocFontName = FontUtils.getFontName(docRpr);
          defaultDocFontSize = FontUtils.getFontSize(docRpr);
      }
    }
  }

  @Override
  public String[] getExtensions() {
    // File extensions this connector claims; both are opened with the same XWPFDocument parsing.
    return new String[] {"docx", "docm"};
  }



  @Override
  public void readSomething(final CircularBuffer pBuffer) throws IOException {
    // Callers must check hasMore first; the index moves past the element before recording, so an
    // exception during recording still advances reading.
    assert hasMore();
    final IBodyElement lBodyElement = paragraphList.get(paragraphIndex++);
    recordObject(pBuffer, lBodyElement, CellMode.NOT_A_CELL);
  }

  /**
   * The returned flag is false only when a paragraph was found hidden and not recorded;
   * recordTable uses it to still count that paragraph. Unknown types are logged and also return
   * false.
   */
  private boolean recordObject(final CircularBuffer pBuffer,
      final Object pBodyElement,
      CellMode cellMode) {
    boolean inserted = false;
      if (pBodyElement instanceof XWPFParagraph) {
        inserted = recordParagraph(pBuffer,(XWPFParagraph) pBodyElement, cellMode);
      }
      else if (pBodyElement instanceof XWPFTable) {
        inserted = recordTable(pBuffer,(XWPFTable) pBodyElement);
      }
      else if (pBodyElement instanceof XWPFSDT) {
        inserted = recordSDT(pBuffer,(XWPFSDT) pBodyElement, cellMode);
      }
    else
    {
      ImplDocumentDocxPoi.staticLOGGER.info("DOCX Unmanaged object "
          + pBodyElement.toString());
    }
      return inserted;
    }

  /**
   * Content controls keep their children in a private list, which is read by reflection because
   * the content interface offers no accessor for it. If the field is missing or inaccessible,
   * nothing is recorded, yet true is still returned.
   */
  private boolean recordSDT(CircularBuffer pBuffer, XWPFSDT pBodyElement, CellMode cellMode) {
    final ISDTContent content = pBodyElement.getContent();
    if (content != null) {
      List<ISDTContents> bodyElements = null;
      try {
        Field field = content.getClass().getDeclaredField("bodyElements");
        field.setAccessible(true);
        bodyElements = (List<ISDTContents>) field.get(content);
      } catch (NoSuchFieldException |
          IllegalArgumentException |
          IllegalAccessException e) {
        // content body not reachable: nothing is recorded
      }
      if (bodyElements != null) {
        for (final ISDTContents o : bodyElements) {
          recordObject(pBuffer,o,cellMode);
          // After the first child, later children of a control inside a cell are marked SAME_CELL
          // so they stay in that cell; outside tables the mode stays NOT_A_CELL.
          cellMode = cellMode == CellMode.NOT_A_CELL ? cellMode : CellMode.SAME_CELL;
        }
      }
    }
    return true;
  }

  /**
   * Each row records its cells left to right and pads short rows with empty cells when a cell
   * spans columns. A tracked-deleted row is walked with a null buffer, so its paragraphs only
   * advance paragraphNumber and nothing is appended.
   */
  private boolean recordTable(final CircularBuffer pBuffer,
      final XWPFTable pTable) {
    // The widest row by physical cell count sets how many padding cells shorter rows may get.
    int expectedColumnCount = getMaxPhysicalCellCount(pTable);
    for (final XWPFTableRow lXwpfTableRow : pTable.getRows()) {
      // A row counts as deleted when its row properties hold a tracked-deletion element; each
      // getter is checked for null because any level may be absent.
      boolean rowIsDeleted = lXwpfTableRow.getCtRow() != null &&
          lXwpfTableRow.getCtRow().getTrPr() != null &&
          lXwpfTableRow.getCtRow().getTrPr().getDel() != null;
      final List<ICell> cells = lXwpfTableRow.getTableICells();
      int columnCount = cells.size();
      // Example: the widest row has 4 cells and this row has 2, so up to 2 padding cells can be
      // added in this row.
      int missingColumnCount = Math.max(0, expectedColumnCount - columnCount);
      for (int i = 0; i < columnCount; i++) {
        // Only the first body element of the first cell gets FIRST_OF_ROW; the first element of
        // any other cell gets NEXT_CELL, and all later elements in a cell get SAME_CELL.
        CellMode cellMode = i == 0 ? CellMode.FIRST_OF_ROW : CellMode.NEXT_CELL;
        ICell cell = cells.get(i);
        if (cell instanceof XWPFTableCell) {
          XWPFTableCell tableCell = (XWPFTableCell)cell;
          boolean firstBodyElementInCell = true;
          for (final Object lBodyEl : tableCell.getBodyElements()) {
            boolean inserted = recordObject(rowIsDeleted ? null : pBuffer, lBodyEl,
                firstBodyElementInCell ? cellMode : CellMode.SAME_CELL);
            if (!inserted) {
              // Hidden paragraphs inside cells are still counted, so numbering matches the visible
              // layout.
              ++paragraphNumber;
            }
            firstBodyElementInCell = false;
          }
          // Padding goes right after the spanning cell and is subtracted from the remaining
          // budget, so a row never gets more padding than the gap to the widest row.
          int recordedEmptyCellCount = recordEmptyMergedCells(pBuffer, rowIsDeleted, getGridSpan(tableCell), missingColumnCount);
          missingColumnCount -= recordedEmptyCellCount;
        }
        else if (cell instanceof XWPFSDTCell) {
          // Content-control cells are recorded as plain text with no font and no pictures.
          recordText(rowIsDeleted ? null : pBuffer,
              ((XWPFSDTCell)cell).getContent().getText(), false, null, false, cellMode,
              Map.of());
        }
        else {
          ImplDocumentDocxPoi.staticLOGGER.info("DOCX Unmanaged cell object " + cell.toString());
        }
      }
      // One extra count per row, on top of the counts for each cell's content.
      ++paragraphNumber;
    }
    return true;
  }

  /**
   * Example: a cell spans 3 grid columns with 2 cells missing, so count = min(3 - 1, 2) = 2 and
   * two empty NEXT_CELL fragments are appended, each of which appendTextFragment turns into a
   * single space. The count is returned even for deleted rows or a null buffer, so the caller's
   * budget shrinks the same way.
   */
  private int recordEmptyMergedCells(CircularBuffer pBuffer, boolean pRowIsDeleted, int pGridSpan,
      int pMissingColumnCount) {


    int count = Math.min(pGridSpan - 1, pMissingColumnCount);
    if (!pRowIsDeleted && pBuffer != null) {
      for (int i = 0; i < count; i++) {
        appendText(pBuffer, "", 72, null, CellMode.NEXT_CELL);
      }
    }
    return count;
  }

  /**
   * Any missing level of the cell properties, or a span value below 1, counts as a span of 1, so
   * recordEmptyMergedCells adds no padding for that cell.
   */
  private int getGridSpan(XWPFTableCell pCell) {
    if (pCell.getCTTc() == null || pCell.getCTTc().getTcPr() == null ||
        pCell.getCTTc().getTcPr().getGridSpan() == null) {
      return 1;
    }
    BigInteger span = pCell.getCTTc().getTcPr().getGridSpan().getVal();
    if (span == null || span.intValue() < 1) {
      return 1;
    }
    return span.intValue();
  }

  /**
   * Counts physical cells, not grid columns, so spans are not reflected here; an empty table gives
   * 0.
   */
  private int getMaxPhysicalCellCount(final XWPFTable pTable) {
    int count = 0;
    for (final XWPFTableRow row : pTable.getRows()) {
      count = Math.max(count, row.getTableICells().size());
    }
    return count;
  }

  /**
   * Builds the paragraph text from its runs, noting where embedded pictures sit, then decides
   * whether the paragraph is hidden, deleted or recorded. Returns false only when it is hidden.
   * Text-box paragraphs inside it are recorded afterwards. A null buffer still updates counters
   * and heading numbers.
   */
  private boolean recordParagraph(final CircularBuffer pBuffer, final XWPFParagraph pPara, CellMode cellMode) {
    String runFontName = null;
    float runFontSize = -1.0f;
    // Starts true and is cleared by any run that is not explicitly vanished, by a content-control
    // run, or by a run with no vanish setting; the empty-run case is handled later by the runCount
    // test.
    boolean allRunExplicitHidden = true;
    boolean oneRunExplicitNotHidden = false;
    int runCount = 0;
    int runDeletedCount = 0;
    StringBuffer out = new StringBuffer();
    Map<Integer,XWPFPicture> pictures = new LinkedHashMap<Integer, XWPFPicture>();

    // Font name and size are each taken from the first surviving run that provides them, so they
    // may come from different runs.
    for (final IRunElement run : pPara.getIRuns())
    {
      runCount++;
      if (run instanceof XWPFSDT)
      {
        final XWPFSDT sdtRun = (XWPFSDT) run;
        allRunExplicitHidden = false;
        out.append(sdtRun.getContent().getText());
      }
      else if (run instanceof XWPFRun)
      {
        final XWPFRun textRun = (XWPFRun) run;
        // Deleted or moved runs are skipped before the font and vanish checks, so they never
        // affect hiding.
        if (TrackChangeUtil.isDeletedOrMoved(textRun)) {
          // run is deleted: ignore
          runDeletedCount++;
          continue;
        }
        if (runFontName == null) {
          runFontName = textRun.getFontName();
        }
        if (runFontSize < 0 &&
            textRun.getFontSizeAsDouble() != null) {
          runFontSize = textRun.getFontSizeAsDouble().floatValue();
        }
        // Runs before the vanish check so that field begin and end markers are tracked even in
        // hidden runs.
        manageComplexField(textRun);
        Optional<Boolean> vanish = FontUtils.getVanish(textRun.getCTR().getRPr());
        if (vanish.isPresent()) {
          // Once false, allRunExplicitHidden stays false; oneRunExplicitNotHidden becomes true at
          // the first explicit vanish = false and then stays true.
          allRunExplicitHidden = allRunExplicitHidden ? vanish.get() : allRunExplicitHidden;
          oneRunExplicitNotHidden = oneRunExplicitNotHidden ? true : !vanish.get();
          if (vanish.get()) {
            continue;
          }
        } else {
          allRunExplicitHidden = false;
        }
        if (textRun.getEmbeddedPictures().isEmpty()) {
          out.append(textRun.toString());
        }
        else
        // split the run so that each picture gets its own position in the text
        try (XmlCursor source = textRun.getCTR().newCursor()) {
          // Each child element of the run is copied into its own new run, so pictures and text
          // keep their order. Each picture adds a one-space placeholder whose offset in out
          // becomes its key; for example, text "ab" followed by a picture gives key 2 and out "ab
          // ".
          source.selectPath("./*");

          while (source.toNextSelection()) {
              CTR fragment = CTR.Factory.newInstance();

              try (XmlCursor target = fragment.newCursor()) {
                target.toFirstContentToken();
                source.copyXml(target);
              }
              XWPFRun part = new XWPFRun(fragment, pPara);
              for (XWPFPicture picture : part.getEmbeddedPictures()) {
                pictures.put(out.length(), picture);
                out.append(' ');
              }
              out.append(part.toString());
          }
        }
      }
    }
    // Footnote text is added after the runs, so it is also part of any heading title built from
    // this text.
    out.append(pPara.getFootnoteText());
    final String lText = out.toString();
    final String bulletedStyle = pPara.getNumFmt();
    final boolean bullet = bulletedStyle != null && bulletedStyle.equals("bullet");
    boolean lIsOnNewSection = false;
    final XWPFStyle lStyle = document.getStyles().getStyle(pPara.getStyleID());
    Optional<Boolean> styleVanish = Optional.empty();
    if (lStyle != null) {
      if (lStyle.getCTStyle() != null) {
        styleVanish = FontUtils.getVanish(lStyle.getCTStyle().getRPr());
      }
      // Heading numbers advance before the hidden and deleted checks below, so a hidden heading
      // with text still moves the chapter number and title.
      final int lLevel = StyleUtil.getHeadingLevel(lStyle, pPara);
      if ((lLevel >= 1) && (lText != null && !lText.isEmpty()))
      {
        if (chapterNumber == null) {
          // Created lazily from the first heading style met, then reused for the rest of the
          // document.
          chapterNumber = Helper.createChapter(document, lStyle);
        }
        chapterNumber.increment(lLevel - 1);

        chapterTitle = lText;

        lIsOnNewSection = true;
      }
    }

    // If all run has vanish = true or (one run has vanish == true and
    // there is no run with vanish == false), and there is at least one run that is not deleted,
    // return without adding the paragraph, since it's hidden
    if (allRunExplicitHidden && runCount > runDeletedCount) {
      // Example: one vanished run and one deleted run give runCount 2 and runDeletedCount 1, so
      // the paragraph is hidden. A paragraph with no runs is not hidden here because 0 > 0 fails.
      return false;
    }
    // ElseIf there is no run  with vanish == false
    //   If paragraph vanish == true
    //     return without adding the paragraph, since it's hidden
    if (!oneRunExplicitNotHidden && styleVanish.isPresent() && styleVanish.get()) {
      return false;
    }
    // ElseIf number of deleted runs == number of runs and there is at least one run
    //   Count the paragraph without adding it
    if (runCount == runDeletedCount && runDeletedCount > 0) {
      // Counted here because recordText, which normally does the counting, is skipped.
      ++paragraphNumber;
      return true;
    }

    FontInfo fi = null;
    if (pBuffer != null)
    {
      String styleName = null;
      if (lStyle != null)
      {
        styleName = lStyle.getName();
      }
      if (styleName == null)
      {
        // Without a style name, the paragraph is called "toc" when it lies inside an open field
        // whose entry starts with "begin TOC".
        for (final String level : complexFieldStack)
        {
          if (level.startsWith("begin TOC"))
          {
            styleName = "toc";
            break;
          }
        }
      }
      if (styleName == null)
      {
        styleName = "Normal";
      }
      // Use the run font when it is fully known, otherwise look it up in the styles
      if (runFontName != null && runFontSize > 0) {
        fi = pBuffer.getFontFactory().createFontInformation(runFontName,runFontSize,styleName);
      }
      else {
        fi = poixGetFontInfo(pBuffer, pPara, styleName);
      }
    }
    // Called even when the buffer is null, so paragraphNumber still advances for paragraphs inside
    // deleted rows.
    recordText(pBuffer, lText, lIsOnNewSection, fi, bullet, cellMode, pictures);

    // Look for the content of text boxes
    final XmlObject[] selection = pPara.getCTP().selectPath(
        "declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' "
        + "declare namespace wps='http://schemas.microsoft.com/office/word/2010/wordprocessingShape' "
        + ".//wps:txbx/w:txbxContent/w:p | .//wps:txbx/w:txbxContent/w:tbl");
    // Count text box paragraphs from the paragraph number
    final int freezeParagraphNumber = paragraphNumber;
    // Matches paragraphs and tables held in wordprocessing-shape text boxes anywhere inside this
    // paragraph; each is recorded as a separate paragraph after the host text.
    for (final XmlObject embeddedParagraph : selection)
    {
      recordObjectXml(pBuffer, embeddedParagraph, pPara.getBody());
    }
    // Text-box paragraphs get numbers just after the host paragraph, then the counter is set back
    // so later paragraphs keep their numbers.
    paragraphNumber = freezeParagraphNumber;

    return true;
  }


  /**
   * The selected XML is serialized and parsed again into a new CTP or CTTbl so that standard POI
   * paragraph and table wrappers can be built on it. Parse failures are logged and skipped, and
   * other node names are ignored.
   */
  private void recordObjectXml(final CircularBuffer pBuffer,
      final XmlObject pXmlObject, final IBody pBody) {
    final String name = pXmlObject.getDomNode().getNodeName();
    try
    {
      if ("w:p".equals(name)) {
        final CTP ctp = CTP.Factory.parse(pXmlObject.xmlText());

        final XWPFParagraph para = new XWPFParagraph(ctp, pBody);

        // Text-box paragraphs are always recorded as outside any cell, even when the text box sits
        // in a table.
        recordParagraph(pBuffer,para, CellMode.NOT_A_CELL);
      }
      else if ("w:tbl".equals(name)) {
        final CTTbl ctbl = CTTbl.Factory.parse(pXmlObject.xmlText());
        final XWPFTable table = new XWPFTable(ctbl, pBody);
        recordTable(pBuffer,table);
      }
    }
    catch (final XmlException e) {
      ImplDocumentDocxPoi.staticLOGGER.info("DOCX Unsupported XML object " + pXmlObject.toString());
    }
  }

  /**
   * Tracks nesting of complex fields across runs: a begin marker pushes an entry, an end marker
   * pops one, and instruction text is appended to the top entry. Instruction text seen with no
   * open field is ignored.
   */
  private void manageComplexField(final XWPFRun pRun)
  {
    final CTR ctr = pRun.getCTR();
    final int sizeOfFldCharArray = ctr.sizeOfFldCharArray();
    if (sizeOfFldCharArray > 0)
    {
      // Only the first field character of a run is checked; the assertion requires at most one per
      // run.
      assert sizeOfFldCharArray == 1 ;
      final CTFldChar fldCharArray0 = ctr.getFldCharArray(0);
      if (fldCharArray0.getFldCharType() == STFldCharType.BEGIN)
      {
        complexFieldStack.push(STFldCharType.BEGIN.toString());
      }
      else if (fldCharArray0.getFldCharType() == STFldCharType.SEPARATE)
      {
        // nothing to do on a separator
      }
      else if (fldCharArray0.getFldCharType() == STFldCharType.END)
      {
        // Throws EmptyStackException if an end marker comes with no matching begin.
        complexFieldStack.pop();
      }
    }
    final int sizeOfInstrTextArray = ctr.sizeOfInstrTextArray();
    if (sizeOfInstrTextArray > 0 && complexFieldStack.size() > 0)
    {
      // Pops and pushes back the top entry with the instruction appended, so a field whose
      // instruction is split across several runs builds up one entry.
      final String updated =
          complexFieldStack.pop() + ctr.getInstrTextArray(0).getStringValue();
      complexFieldStack.push(updated);
    }
  }

  /**
   * Name and size are filled independently at each level, and a level only sets what is still
   * missing; for example, a name from the paragraph's run properties and a size from its style
   * combine into one result. Returns null when no level supplies both a name and a positive size.
   */
  private FontInfo poixGetFontInfo(final CircularBuffer pBuffer, XWPFParagraph pParagraph, String pStyleName) {
    String fontName = null;

    float fontSize = -1;

    /* Font size and name priority.
     * 1 - Information from direct property of the paragraph
     * 2 - Information from the style of the paragraph and its linked style
     * 3 - Information from the style its based on, recursively
     * 4 - Information from document character style
     * 5 - Information from document paragraph style
     * 6 - Information from document default
     */
    final CTP ctp = pParagraph.getCTP();
    if (ctp != null)
    {
      final CTPPr pr = ctp.getPPr();
      if (pr != null)
      {
        final CTParaRPr paraRpr = pr.getRPr();
        if (paraRpr != null)
        {
          if (fontName == null)
          {
            fontName = FontUtils.getFontName(paraRpr);
          }
          if (fontSize < 0)
          {
            fontSize = FontUtils.getFontSize(paraRpr);
          }
          // Returns as soon as both values are known, so lower-priority levels cannot override
          // them.
          if (fontName != null && fontSize > 0)
          {
            return pBuffer.getFontFactory().createFontInformation(fontName,fontSize,pStyleName);
          }
        }
      }
    }
    String styleName = pParagraph.getStyle();
    // Walks the basedOn chain one style per pass; the loop ends when a style has no parent, is not
    // found, or has no underlying CTStyle.
    while (styleName != null)
    {
      final XWPFStyle xwpfstyle = document.getStyles().getStyle(styleName);
      if (xwpfstyle == null)
      {
        break;
      }
      final CTStyle ctstyle = xwpfstyle.getCTStyle();
      if (ctstyle == null)
      {
        break;
      }
      final CTRPr rpr = ctstyle.getRPr();
      if (rpr != null)
      {
        if (fontName == null) {
          fontName = FontUtils.getFontName(rpr);
        }
        if (fontSize < 0) {
          fontSize = FontUtils.getFontSize(rpr);
        }
        if (fontName != null && fontSize > 0) {
          return pBuffer.getFontFactory().createFontInformation(fontName,fontSize,pStyleName);
        }
      }
      // For each style in the chain, its linked style is checked right after the style's own run
      // properties and before the parent style.
      final CTString link = ctstyle.getLink();
      if (link != null)
      {
        final String linkStyleName = link.getVal();
        if (linkStyleName != null)
        {
          final XWPFStyle xwpfstylelink =
              document.getStyles().getStyle(linkStyleName);
          if (xwpfstylelink != null)
          {
            final CTStyle linkStyle = xwpfstylelink.getCTStyle();
            if (linkStyle != null)
            {
              final CTRPr linkrpr = linkStyle.getRPr();
              if (linkrpr != null)
              {
                if (fontName == null)
                {
                  fontName = FontUtils.getFontName(linkrpr);
                }
                if (fontSize < 0)
                {
                  fontSize = FontUtils.getFontSize(linkrpr);
                }
                if (fontName != null && fontSize > 0)
                {
                  return pBuffer.getFontFactory().createFontInformation(fontName,fontSize,pStyleName);
                }
              }
            }
          }
        }
      }
      final CTString basedOn = ctstyle.getBasedOn();
      if (basedOn != null)
      {
        // Moves the walk to the parent style for the next pass.
        styleName = basedOn.getVal().toString();
      }
      else
      {
        styleName = null;
      }
    }
    // The three document defaults read in open fill any remaining gaps, in the order character,
    // paragraph, document.
    if (fontName == null)
    {
      fontName = defaultCharFontName;
    }
    if (fontSize < 0)
    {
      fontSize = defaultCharFontSize;
    }
    if (fontName != null && fontSize > 0)
    {
      return pBuffer.getFontFactory().createFontInformation(fontName,fontSize,pStyleName);
    }
    if (fontName == null)
    {
      fontName = defaultParaFontName;
    }
    if (fontSize < 0)
    {
      fontSize = defaultParaFontSize;
    }
    if (fontName != null && fontSize > 0)
    {
      return pBuffer.getFontFactory().createFontInformation(fontName,fontSize,pStyleName);
    }
    if (fontName == null)
    {
      fontName = defaultDocFontName;
    }
    if (fontSize < 0)
    {
      fontSize = defaultDocFontSize;
    }
    if (fontName != null && fontSize > 0)
    {
      return pBuffer.getFontFactory().createFontInformation(fontName,fontSize,pStyleName);
    }
    return null;
  }

  /**
   * Retrieves styles.xml.
   *
   * @return style document or null in case of error
   */
  private CTStyles poixGetRawStyles() {
    CTStyles lowLevelStyle = null;
    try
    {
      lowLevelStyle = document.getStyle();
    }
    catch (final XmlException | IOException e)
    {
      // No style in document, it's ok
    }
    
    return lowLevelStyle;
  }
  
  /**
   * Appends one image decoded with ImageIO, or a single space when the picture has no data or
   * cannot be decoded, so that the output always has one unit for each picture placeholder.
   */
  private void recordImage(final CircularBuffer pBuffer, final XWPFPicture pPicture, int pFlags, FontInfo pFontInfo) {

    XWPFPictureData pictureData = pPicture.getPictureData();
    if (pictureData == null) {
      ImplDocumentDocxPoi.staticLOGGER.warn("Embedded picture has no data, position = {}",chapterNumber);
      pBuffer.append(" ", pFlags, pFontInfo);
      return;
    }
    final byte[] data = pictureData.getData();
    BufferedImage image = null;
    try
    {
      // ImageIO.read returns null for formats that no installed reader supports, which is handled
      // below along with read errors.
      image = ImageIO.read(new ByteArrayInputStream(data));
    }
    catch (final IOException e)
    {
      ImplDocumentDocxPoi.staticLOGGER.error("Failed to read an embedded picture, name = {}, position = {}",pictureData.getFileName(), chapterNumber);
    }
    ImplDocumentDocxPoi.staticLOGGER.info("Records embedded picture, name = {}, position = {}",pictureData.getFileName(), chapterNumber);
    if (image == null)
    {
      ImplDocumentDocxPoi.staticLOGGER.warn("Unsupported or unreadable embedded picture, name = {}, position = {}",pictureData.getFileName(), chapterNumber);
      pBuffer.append(" ", pFlags, pFontInfo);
    }
    else
    {
      pBuffer.append(image,pFlags,pFontInfo);
    }
  }

  /**
   * Sets the buffer position, then appends the text split around the picture placeholders. The
   * computed flags go only on the first appended piece; later pieces get 0. With a null buffer,
   * only the paragraph counter moves.
   */
  private void recordText(final CircularBuffer pBuffer, final String pText, boolean pIsOnNewSection,
      final FontInfo pFontInfo, final boolean pIsBullet, CellMode cellMode, Map<Integer, XWPFPicture> pictures) {

    ++paragraphNumber;
    if (pBuffer != null) {
      if (chapterNumber != null) {
        // A copy of the heading number is stored, so later increments do not change positions
        // already given out.
        pBuffer.setPosition(new DocxPosition(file,
            new HeadingNumber(chapterNumber),
            chapterTitle,
            paragraphNumber));
      } else {
        pBuffer.setPosition(new DocxPosition(file,
            paragraphNumber));
      }
      int i = 0;
      // Example: a new-section bullet paragraph in the first cell of a row gives 5 | 6 | 0xc = 15;
      // a plain paragraph outside tables gives 4.
      if (pIsOnNewSection) {
        i |= 5;
      }
      if (pIsBullet) {
        i |= 6;
      }
      switch (cellMode) {
        case FIRST_OF_ROW: i |= 0xc; break;
        case NEXT_CELL: i |= 8; break;
        case SAME_CELL: i |= 0x14; break;
        case NOT_A_CELL: i |= 4; break;
        default: throw new IllegalArgumentException("Unknown cell mode: " + cellMode);
      }
      int start= 0;
      // Example: text "ab cd" with a picture key of 2 appends "ab" with the computed flags, then
      // the image with 0, then "cd" with 0, since start skips the placeholder space.
      for (Map.Entry<Integer,XWPFPicture> picture : pictures.entrySet()) {
        if (picture.getKey() > start) {
          appendText(pBuffer, pText.substring(start, picture.getKey()), i, pFontInfo, cellMode);
          i = 0;
        }
        recordImage(pBuffer, picture.getValue(), i, pFontInfo);
        i = 0;
        start = picture.getKey() + 1;
      }
      // With no pictures the text is appended even when empty, which produces a newline or space;
      // when the last picture is the final character, nothing follows it.
      if (start < pText.length() || pictures.isEmpty()) {
        appendText(pBuffer, pText.substring(start), i, pFontInfo, cellMode);
      }
    }
  }

  /**
   * Outside cells the text goes in as one fragment. Inside cells it is split at line breaks, with
   * the first fragment carrying pFirstFlags and each later fragment flags 20. Example: "a\r\nb"
   * gives "a", then "b", because a CR followed by LF counts as one break.
   */
  private void appendText(final CircularBuffer pBuffer,
      String pText,
      int pFirstFlags,
      FontInfo pFontInfo,
      CellMode pCellMode) {
    if (pCellMode == CellMode.NOT_A_CELL) {
      appendTextFragment(pBuffer, pText, pFirstFlags, pFontInfo, pCellMode);
      return;
    }
    int start = 0;
    int flags = pFirstFlags;
    while (true) {
      int breakIndex = findLineBreak(pText, start);
      String fragment = breakIndex < 0 ? pText.substring(start) : pText.substring(start, breakIndex);
      appendTextFragment(pBuffer, fragment, flags, pFontInfo, pCellMode);
      if (breakIndex < 0) {
        break;
      }
      start = breakIndex + 1;
      if (pText.charAt(breakIndex) == '\r' && start < pText.length() && pText.charAt(start) == '\n') {
        ++start;
      }
      // A trailing break yields one more empty fragment; for example "a\n" ends with an empty
      // fragment that appendTextFragment turns into a space.
      flags = 20;
    }
  }

  /**
   * Returns the index of the first CR or LF at or after pStart, or -1 when there is none.
   */
  private int findLineBreak(String pText, int pStart) {
    for (int i = pStart; i < pText.length(); i++) {
      char c = pText.charAt(i);
      if (c == '\n' || c == '\r') {
        return i;
      }
    }
    return -1;
  }

  private void appendTextFragment(final CircularBuffer pBuffer,
      String pText,
      int pFirstFlags,
      FontInfo pFontInfo,
      CellMode pCellMode) {
    // An empty fragment becomes a newline character outside cells and a space inside cells, so
    // each fragment still takes one unit with its flags; no font is passed for these characters.
    if (pText.length() == 0) {
      if (pCellMode == CellMode.NOT_A_CELL)
      {
        assert (pFirstFlags & 4) > 0;
        pBuffer.append(Character.valueOf('\n'), pFirstFlags);
      }
      else
      {
        pBuffer.append(Character.valueOf(' '), pFirstFlags);
      }
    }
    else {
      pBuffer.append(pText, pFirstFlags, pFontInfo);
    }
  }

  @Override
  public void closeFile(final File pFilePath) throws IOException {
    // Resets reading state so hasMore returns false until open runs again; the stream is closed
    // before its reference is dropped.
    paragraphIndex = 0;
    paragraphList = null;
    chapterNumber = null;
    if (inputStream != null) {
      inputStream.close();
    }
    inputStream = null;
    document = null;
    file = null;
    complexFieldStack = null;
  }

  /**
   * Position used before any paragraph has been read.
   */
  @Override
  public AbstractPosition getInitialPosition() {
    // Uses no heading number, an empty title and paragraph 1.
    return new DocxPosition(file,null,"",1);
  }

  /**
   * True while unread elements remain, except that a final paragraph with empty text is treated as
   * the end; a final table or content control is still read.
   */
  @Override
  public boolean hasMore() throws IOException {
    if (paragraphList == null) {
      return false;
    }
    if (paragraphIndex < paragraphList.size()-1) {
      return true;
    }
    else if (paragraphIndex == paragraphList.size()-1) {
      final IBodyElement lBodyElement = paragraphList.get(paragraphIndex);
      if (lBodyElement instanceof XWPFParagraph){
        XWPFParagraph lPara = (XWPFParagraph) lBodyElement;
        return (lPara.getText().length() > 0); // limit to avoid receiving last empty paragraph
      }
      else {
        return true; // last element is not a paragraph: receive it
      }
    }
    else {
      return false;
    }
  }


  // for TextReaderDefaultConnector interface
  @Override
  public TextReaderDefaultConnector prototype() {
    // Returns a fresh, unopened instance with no state shared with this one, apart from the static
    // logger.
    return new ImplDocumentDocxPoi();
  }

}
