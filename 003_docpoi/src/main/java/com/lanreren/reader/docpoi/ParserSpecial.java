package com.lanreren.reader.docpoi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.StyleDescription;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.OfficeDrawing;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.jspecify.annotations.NonNull;

public class ParserSpecial  {
	private static final Pattern DOC_HEADING_PATTERN =
			Pattern.compile("\\x13 ?TOC[^\\x14]*\\x14");
	private boolean inToc;
	private boolean isInCell;

	static final Pattern DOC_FIELD_PATTERN =
            Pattern.compile("\\x13[^\\x13\\x14]+\\x14([^\\x15]*)(\\x15|$)");

	/**
	 * Solve fields in it
	 * @param pParaText Text with fields unsolved ("0x13 HYPERLINK... 0x14 text 0x15")
	 * @return Text with solved fields ("text")
	 */
	public String solveFields(String pParaText) {		
		Matcher m = DOC_FIELD_PATTERN.matcher(pParaText);
		while (m.find()) {
			String header = m.group(0);
			String text = m.group(1);
			pParaText = pParaText.replace(header, text);
			m = DOC_FIELD_PATTERN.matcher(pParaText);
		}
		return pParaText;
	}

	private static final Pattern DOC_SPECIAL_PATTERN =
			Pattern.compile("[\\x07\\x0c\\x15]");

	/**
	 * Remove special markers
	 *
	 * @param pParaText Text with special markers
	 * @return Text without markers, or null if the paragraph is to be skipped
	 */
	public String solveSpecial(String pParaText) {
		Matcher m = DOC_SPECIAL_PATTERN.matcher(pParaText);
		while (m.find()) {
			char c = m.group(0).charAt(0);
			switch (c) {
			default:
				break;
			case '\u000C': // Page break
				return null;
			case '\u0007': // End cell
				if (pParaText.length() == 1) {
					return null;
				}
				break;
			case '\u0015': // Field end
				if (inToc) {
					inToc = false;
				}
				break;
			}
			pParaText = pParaText.replace(m.group(0), "");
			m = DOC_SPECIAL_PATTERN.matcher(pParaText);
		}
		return pParaText;
	}

	String getParaText(Paragraph pPara, MutableBoolean pStartsCell,
			HWPFDocument pDoc, HashMap<Integer, BufferedImage> pImages) {
		StringBuilder str = null;
		for (int i = 0, size = pPara.numCharacterRuns(); i < size; i++) {			
			CharacterRun run = pPara.getCharacterRun(i);
			String text = run.text();
			boolean delete = run.isMarkedDeleted();
			boolean vanish = run.isVanished();
			BufferedImage image = null;
			if(!delete && !vanish) {
				if (str == null)	{
					str = new StringBuilder();
				}		
				// Is it a picture?
	            OfficeDrawing officeDrawing = pDoc.getOfficeDrawingsMain().getOfficeDrawingAt(run.getStartOffset());
	            if (officeDrawing != null) {
	            	if (officeDrawing.getPictureData() != null) {
	            		try {
							image = ImageIO.read(new ByteArrayInputStream(officeDrawing.getPictureData()));
						} catch (IOException e) {
							// Ignored
						}
	            	}	 
	            }
				if(pDoc.getPicturesTable().hasPicture(run) && (image == null)) {
				    Picture pict;
					try {
						pict = pDoc.getPicturesTable().extractPicture(run, true);
						image = ImageIO.read(new ByteArrayInputStream(pict.getContent()));
					} catch (IOException e) {
						// Ignored
					}
				}
				if (image != null) {
					pImages.put(str.length(), image);
					text = " ";
				}
				if (run.isCapitalized()) {
					text = StringUtils.stripAccents(text).toUpperCase();
				}
				str.append(text);
			}
		}				
		if (str == null) { return null; }

		if (!isInCell && pPara.isInTable()) {
			pStartsCell.setTrue();
			isInCell = true;
		}
		if (isInCell) {
			String s = str.toString();
			int i = s.indexOf("\u0007");
			if (i >= 0) {
				isInCell = false;
			}
		}
		if (isInCell && !pPara.isInTable()) {
			isInCell = false;
		}
		String txt = str.toString();
		Matcher m = DOC_HEADING_PATTERN.matcher(txt);
		while (m.find()) {
			String header = m.group(0);
			txt = txt.replace(header, "");
			m = DOC_HEADING_PATTERN.matcher(txt);
			inToc = true;
		}
		return txt;
	}

	/** Remove non-wysiwyg characters
	 *
	 * @param pText Text to clean
	 * @return Cleaned text
	 */
	public @NonNull String cleanUnreadable(String pText) {
		int j;
		for (j = pText.length() - 1; j >= 0 && pText.charAt(j) < 32; j--);
		int i;
		for (i = 0; i <= j && pText.charAt(i) < 32; i++);
		StringBuilder str = new StringBuilder(pText);
		for (int k = i + 1; k < j; k++) {
			char c = pText.charAt(k);
			if ((c < 32) && (c != '\t') && (c != '\r') && (c != '\n')) {
				str.setCharAt(k, ' ');
			}
		}
		return str.substring(i, j + 1);
	}

	private static final Pattern HEADING_STYLE_PATTERN =
			Pattern.compile("([A-Z][a-z]+ \\d)(,.+)?");

	static boolean isHeadingCompliant(StyleDescription pStyle) {
		if ((pStyle == null) || (pStyle.getName() == null) || pStyle.getName().length() == 0) {
			return false;
		}
		Matcher m = HEADING_STYLE_PATTERN.matcher(pStyle.getName());
		if (m.find()) {
			return true;
		}
		return false;
	}

}
