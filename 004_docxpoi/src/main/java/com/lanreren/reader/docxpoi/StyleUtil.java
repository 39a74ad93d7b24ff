package com.lanreren.reader.docxpoi;

import java.math.BigInteger;
import java.util.Locale;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

public final class StyleUtil {

    /**
     * Returns a heading level 1..9, or -1 when the paragraph is not a heading. The style name must
     * not be null.
     */
    static int getHeadingLevel(XWPFStyle style, XWPFParagraph paragraph) {
        if (style == null) return -1;

        CTStyle ct = style.getCTStyle();
        if (ct == null) return -1;

        CTPPrGeneral pPr = ct.getPPr();
        String lStyleName = style.getName().trim();
        if (lStyleName.isEmpty()) return -1;

        // ignore styles explicitly marked as non-paragraph styles (e.g. DOCX type="character")
        STStyleType.Enum t = ct.isSetType() ? ct.getType() : null;
		if (t != null && t != STStyleType.PARAGRAPH) return -1;


        // level -1 means: definitely no heading
        int outlineLevel = -1;
        if (pPr != null && pPr.isSetOutlineLvl()) {
            // For example, outlineLvl 0 gives level 1.
            outlineLevel = pPr.getOutlineLvl().getVal().intValue() + 1;       // OutlineLvl is 0-based => +1
        }

        int numberingLevel = -1;
        CTNumPr numbering = (pPr != null) ? pPr.getNumPr() : null;
        if (numbering != null) {
        	// A missing ilvl counts as level 0, so numberingLevel becomes 1.
        	BigInteger lIlvl =numbering.getIlvl()==null ? BigInteger.ZERO: numbering.getIlvl().getVal();
            numberingLevel = lIlvl.intValue() + 1;
        }

        BigInteger numID = paragraph.getNumID();
        // Below, only whether this is >= 0 matters; ids above 9 count as absent.
        int paragraphLevel = (numID != null) ? numID.intValue() : -1;
        if (paragraphLevel > 9) paragraphLevel = -1;


        // a trailing digit 1..9 of the style name is taken as level, e.g. 'Heading 2'
        int nameLevel = -1;
        String rawStyle =lStyleName;
		assert lStyleName.length() >0;
		char lastStyleChar = lStyleName.charAt(lStyleName.length()-1);
        // A trailing '0' is not a level, so "Heading 10" gets no name level.
        if (lastStyleChar>'0' && lastStyleChar <='9') {
            nameLevel = lastStyleChar - '0';
            rawStyle =  lStyleName.substring(0,lStyleName.length()-1).trim();  // remove trailing number and drop number spacer
        }

        // check style name only if there is an outline level and a numbering
        if (outlineLevel>=0 && (numbering != null || paragraphLevel >= 0)) {
            // highest level from all checks
			int max = Math.max(Math.max(outlineLevel, nameLevel), numberingLevel);
			// The highest candidate is used; results above 9 are rejected.
			if (max<0) return -1;
			if (max>9) return -1;
			if (isToc(rawStyle)) return -1;

			// Uses the name without its trailing digit, so "Heading 2" is matched as "Heading".
			// Title is level 1 only when the style has numbering; Subtitle is always 2.
			switch (rawStyle) {
				case "Default" 				: return -1;
				case "Normal" 				: return -1;
				case "HTML Preformatted" 	: return -1;
				case "Table Contents" 		: return -1;

				case "Title" 				: if (numbering != null) return 1; else return -1;
				case "Subtitle" 			: return 2;

				case "heading" 				: return max;
				case "Heading" 				: return max;
				default : return max;
			}
        }

		// Without an outline level plus numbering, only a style named "heading" (any case) gives a
		// level, taken from the trailing digit, or -1 if there is none.
		if (rawStyle.compareToIgnoreCase("heading")==0) return nameLevel;

        return -1;
    }

    /** checks if the style is a table of contents style */
    private static boolean isToc(String id) {
        // Case-insensitive prefix match, for example "TOC Heading" or "toc".
        if (id != null && id.toUpperCase(Locale.ROOT).startsWith("TOC"))    return true;
        if (id != null && id.toUpperCase(Locale.ROOT).startsWith("MSOTOC")) return true;
        return false;
    }
}
