/*
 * Reads a Word binary document through POI HWPF, one visible paragraph for each readSomething
 * call. open must run before any read and sets up the paragraph cursor, the ParserSpecial instance
 * and the list-number map. The parser keeps table-of-contents and table-cell state from one call
 * to the next. Each call sends the buffer a position, type flags, font information, and the text
 * with any inline images.
 */
package com.lanreren.reader.docpoi;

import com.lanreren.reader.common.api.FontInfo;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;
import com.lanreren.util.helpers.FileHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.StyleDescription;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.HWPFList;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Extractor for MS Word binary files (extension .doc).
 */
public final class ImplDocumentWordHWPF implements TextReaderDefaultConnector {
	private File file;
	private Range paragraphList;
	private HWPFDocument wdDoc;
	private ParserSpecial parser;
	/**
	 * Keyed by list id. Each value is a fresh copy, so numbers already handed to earlier positions
	 * are not changed by later increments.
	 */
	private HashMap<Integer, HeadingNumber> chapterNumbers;
	/**
	 * Last position emitted. Paragraphs that are not headings inherit its chapter.
	 */
	private DocPosition position;
	/**
	 * Zero-based index of the next paragraph, advanced by nextPara.
	 */
	private int paragraphIndex;

	public ImplDocumentWordHWPF() { }

	@Override
	public void open(File pFilePath) throws IOException, UnsupportedOperationException {
		this.file = pFilePath;
		FileInputStream stream = FileHelper.safeOpenInputStream(pFilePath);
        POIFSFileSystem fis = new POIFSFileSystem(stream);
		wdDoc = new HWPFDocument(fis);

        paragraphList = wdDoc.getRange();
        paragraphIndex = 0;
		parser = new ParserSpecial();
		chapterNumbers = new HashMap<>();			
		position = null;
	}

	@Override
	public void closeFile(File pFilePath) throws IOException {
		file = null;
		paragraphList = null;
		wdDoc.close();
		wdDoc = null;
		parser = null;
		chapterNumbers = null;
		paragraphIndex = 0;
		position = null;
	}

	@Override
	public void readSomething(CircularBuffer pBuffer) throws IOException {
		assert(hasMore());
		String paraText = null;
		Paragraph para = null;
		MutableBoolean startsCell = new MutableBoolean(false);
		HashMap<Integer, BufferedImage> images = new HashMap<>();
		// Skips paragraphs until one yields text. getParaText gives null when every run is deleted
		// or hidden, and solveSpecial gives null for a page break or a lone cell end. If the
		// document runs out first, nothing is appended.
		while (paraText == null) {
			if (!hasMore()) {
				return;
			} else if ((para = nextPara()) == null) {
				continue;
			}
			startsCell.setFalse(); // a skipped paragraph (row end) does not start the cell of the next one
			paraText = parser.getParaText(para, startsCell, wdDoc, images);
			if (paraText != null) {
				paraText = parser.solveFields(paraText);
				paraText = parser.solveSpecial(paraText);
			}
		}
		// Control characters are cut from both ends, and inner ones other than tab, CR and LF
		// become spaces.
		paraText = parser.cleanUnreadable(paraText);

		// We got the text. Now the heading numbers
		Objects.requireNonNull(para);
		FontInfo paraFi = null;
		StyleDescription paraStyle = null;
		// Font information is built only when the style index is valid and the paragraph has a
		// run. POI gives the size in half-points, so 24 becomes 12.
		if ((wdDoc.getStyleSheet().numStyles() > para.getStyleIndex())
				&& (para.numCharacterRuns() > 0)) {
			paraStyle = wdDoc.getStyleSheet().getStyleDescription(para.getStyleIndex());
			CharacterRun charRun = para.getCharacterRun(0);
			int size = charRun.getFontSize() / 2;
			var fontName = charRun.getFontName();
			paraFi = pBuffer.getFontFactory().createFontInformation(fontName, size, paraStyle.getName());
		}

		boolean paraIsOnChapter;
		boolean bullet = false;
		int numberedLevel = -1;
		// Only paragraphs with a list reference in this range and a level below 9 are treated as
		// list items; 9 is also the level count of DocNumbering.
		if ((para.getIlfo() > 0) && (para.getIlfo() < 63489)
				&& (para.getIlvl() < 9)) {
			numberedLevel = para.getIlvl();
			boolean isBulletFormat = para.getList().getNumberFormat((char) numberedLevel) == 23;
			boolean hasNoHeadingStyle = !ParserSpecial.isHeadingCompliant(paraStyle);			
			// A level with format code 23, or a style whose name fails the heading pattern, is
			// treated as a bullet, not a chapter.
			bullet = isBulletFormat || hasNoHeadingStyle;
		}
		if ((numberedLevel >= 0) && !bullet
				&& ((paraText != null) && !paraText.isEmpty())) {
			HWPFList list = para.getList();
			int lid = list.getLsid();
			// The first paragraph of a list builds its numbering from the list's own formats and
			// start values. Later paragraphs copy the previous number before incrementing.
			HeadingNumber num = chapterNumbers.get(lid);
			if (num == null) {
				num = new HeadingNumber(new DocNumbering(pLevel -> list.getNumberFormat(pLevel),
                        pLevel -> list.getStartAt(pLevel)));
			} else {
				num = new HeadingNumber(num);
			}
			chapterNumbers.put(lid, num);
			// OK, increment the sub-chapter
			num.increment(numberedLevel);
			paraIsOnChapter = true;
			position = new DocPosition(file, num, paraText, paragraphIndex);
		} else {
			// Without a heading, the last position is copied with the new paragraph index. Before
			// any heading, a position with an empty chapter is used.
			if (position != null) {
				position = (DocPosition) position.prototype();
				position.setParagraphID(paragraphIndex);
			} else {
				position = new DocPosition(file, paragraphIndex);
			}
			paraIsOnChapter = false;
		}
		pBuffer.setPosition(position);
		// Bit 4 is always set. 1 marks a chapter, 2 a bullet, 8 the start of a table cell, and
		// 0x10 any other paragraph inside a table.
		int type = 4;
		if (paraIsOnChapter) {
			type |= 1;
		}
		if (bullet) {
			type |= 2;
		}
		if (startsCell.isTrue()) {
			type |= 8;
		} else if (para.isInTable()) {
			type |= 0x10;
		}
		// An empty paragraph still puts a single newline into the buffer.
		if ((paraText == null) || paraText.isEmpty()) {
			pBuffer.append(Character.valueOf('\n'), type);
		} else {
			// Image keys are offsets of the placeholder spaces, so the text goes in one character
			// at a time. Only the first character keeps the type flags.
			if (images.size() > 0) {
				for (int c = 0; c < paraText.length(); c++) {
					BufferedImage image = images.get(c);
					if (c > 0) { type = 0;	}
					if (image == null)	{
						pBuffer.append(paraText.substring(c, c+1), type, paraFi);
					} else {
						pBuffer.append(image, type);
					}
				}
			} else {
				pBuffer.append(paraText, type, paraFi);
			}
		}
	}

    /**
     * Returns null past the end; callers check hasMore first.
     */
    private Paragraph nextPara() {
		final int size = paragraphList.numParagraphs();
		if (paragraphIndex < size) {
			return paragraphList.getParagraph(paragraphIndex++);
		}
		return null;
	}

	@Override
	public boolean hasMore() throws IOException {
		return paragraphIndex < paragraphList.numParagraphs();
	}
	
	@Override
	public TextReaderDefaultConnector prototype() {
		return new ImplDocumentWordHWPF();
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "doc" };
	}

	@Override
	public AbstractPosition getInitialPosition() {
		// The initial position has no chapter and paragraph index 1.
		return new DocPosition(file, null, "", 1);
	}

}
