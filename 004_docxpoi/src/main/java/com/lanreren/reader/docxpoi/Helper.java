/*
 * Supports paragraph inspection in a DOCX document held by Apache POI: one routine prints a
 * paragraph's style, bookmarks, section-break flag and text to standard output, the other turns
 * the numbering definition behind a heading style into a HeadingNumber. createChapter follows a
 * chain of references from the style's paragraph properties through the document's numbering part
 * to the abstract numbering definition and copies its per-level format. Each broken link in that
 * chain is logged as a warning and answered with a default HeadingNumber instead of an exception,
 * so a style without numbering still yields a usable chapter number.
 */
package com.lanreren.reader.docxpoi;

import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {

	private static Logger staticLOG = LoggerFactory.getLogger(Helper.class); // not time consuming call, can be used as static

	/** prints paragraph information */
	static void traceParagraph(XWPFDocument pDocument, XWPFParagraph pPara) {
		// Output goes to standard output rather than the logger, as one bracketed line per
		// paragraph followed by the paragraph text.
		System.out.print("[");
	    // Find it's Style
	    XWPFStyle lStyle = pDocument.getStyles().getStyle(pPara.getStyleID());
	    if (lStyle != null) {
			// The printed heading level is the value StyleUtil computes for chapter detection, or
			// -1 when the style is not treated as a heading.
			System.out.print("STYLE={"+lStyle.getStyleId() + ","+ lStyle.getBasisStyleID() + "," + StyleUtil.getHeadingLevel(lStyle,pPara));
			System.out.print("}");
	    }
	    if (pPara.getCTP()!=null && pPara.getCTP().sizeOfBookmarkStartArray() > 0) {
	    	CTP lCTP = pPara.getCTP();
	    	for(CTBookmark lBook : lCTP.getBookmarkStartList() ) {
	    		System.out.print("Bookmark={"+lBook.getName()+"/"+String.valueOf(lBook.getId())+"} ");
	    	}
	    }
	    CTPPr lCtPPr = pPara.getCTP().getPPr();
	    if (lCtPPr != null) {
	    	CTSectPr lSectPr = lCtPPr.getSectPr();
	    	// A section properties element inside the paragraph properties marks the paragraph
	    	// that ends a section.
	    	if (lSectPr != null) System.out.print("NEWSECTION ");
	    }
		System.out.println("] "+ pPara.getText());

	}

	/** Create and fill up the document chapter instance
	 * @param pStyle the matching style object from document
	 * @return chapter reference with filled numbering
	 */
	static HeadingNumber createChapter(XWPFDocument pDocument, XWPFStyle pStyle) {
		
		try {
		    // Three parallel arrays indexed by level 0 to 9: slot i holds the format, level text
		    // and start value of the i-th level, and unfilled slots stay null or 0.
		    String[] lNumberingType = new String[10];   // literal array with list of '1' '2'
		    String[] lNumberingFormat = new String[10]; // literal array with list of '%1' '%2'   or "(" ")"
		    int[] lNumberingStart = new int[10];           // literal array with starts of numbering
	
		    CTStyle lCtStyle = pStyle.getCTStyle();
		    if (lCtStyle==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTStyle");
		    	return new HeadingNumber();
		    }   
		    	
		    CTPPrGeneral lPPR = lCtStyle.getPPr();
		    if (lPPR == null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTPPr");
		    	return new HeadingNumber();
		    } 
		
		    // The numbering is read from the style's own paragraph properties, not from the
		    // paragraph, so numbering set directly on a paragraph is not seen here.
		    CTNumPr lNum = lPPR.getNumPr();  	// will be NULL for non-numbered chapters
		    if (lNum==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTNumPr");
		    	return new HeadingNumber();
		    }   
		    	
		    CTDecimalNumber lNumIdRef = lNum.getNumId();
		    if (lNumIdRef==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTDecimalNumber");
		    	return new HeadingNumber();
		    }   
		    	
		    BigInteger lNumId = lNumIdRef.getVal();
		    if (lNumId==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering BigInteger");
		    	return new HeadingNumber();
		    }   
		    	
		    // The style refers only to a concrete numbering instance by numId; the level
		    // definitions live in the abstract numbering it points to, which needs the second
		    // lookup below.
		    XWPFNum lNumRef = pDocument.getNumbering().getNum(lNumId);
		    if (lNumRef == null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering XWPFNum");
		    	return new HeadingNumber();
		    }   
		    	
		    CTNum lCtNum = lNumRef.getCTNum();
		    if (lCtNum==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTNum");
		    	return new HeadingNumber();
		    }   
		    	
		    CTDecimalNumber lAbstractNumId = lCtNum.getAbstractNumId();
		    if (lAbstractNumId==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTDecimalNumber");
		    	return new HeadingNumber();
		    }   
		    	
		    BigInteger lAbstractNumIdVal = lAbstractNumId.getVal();
		    if (lAbstractNumIdVal==null) {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering BigInteger");
		    	return new HeadingNumber();
		    }   
		    	
		    XWPFAbstractNum lAbstractNumRef = pDocument.getNumbering().getAbstractNum(lAbstractNumIdVal);
		    if (lAbstractNumRef==null)  {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering XWPFAbstractNum");
		    	return new HeadingNumber();
		    }   
		    	
		    CTAbstractNum lAbstractNum = lAbstractNumRef.getCTAbstractNum();
		    if (lAbstractNum==null)  {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering CTAbstractNum");
		    	return new HeadingNumber();
		    }   
		    	
		    if (lAbstractNum.getLvlList()==null)  {
				staticLOG.warn("DOCX parsing error : unable to read all chapter numbering List<CTLvl>");
		    	return new HeadingNumber()	;
		    }   
		    	

		    // Example: a first level element with numFmt decimal, lvlText %1. and start 1 leaves
		    // lNumberingType[0]=decimal, lNumberingFormat[0]=%1. and lNumberingStart[0]=1.
		    for (int i = 0; i < lAbstractNum.getLvlList().size(); i++) {
		        CTLvl lLevelAbsNum = lAbstractNum.getLvlArray(i);
		        if (lLevelAbsNum!=null) {
			        // Each attribute is copied only when present, so a level lacking start keeps 0
			        // and one lacking numFmt or lvlText keeps null.
			        if (lLevelAbsNum.getNumFmt()!=null && lLevelAbsNum.getNumFmt().getVal()!=null) lNumberingType[i] = lLevelAbsNum.getNumFmt().getVal().toString();
			        if (lLevelAbsNum.getLvlText()!=null && lLevelAbsNum.getLvlText().getVal()!=null) lNumberingFormat[i] = lLevelAbsNum.getLvlText().getVal().toString();
			        if (lLevelAbsNum.getStart()!=null && lLevelAbsNum.getStart().getVal()!=null) lNumberingStart[i] = lLevelAbsNum.getStart().getVal().intValue();
		        }
		    }
		    return new HeadingNumber(lNumberingType, lNumberingFormat, lNumberingStart);
		} catch (NoClassDefFoundError e) {
			staticLOG.warn("DOCX chapter parsing error : {}",e.getMessage());
			return new HeadingNumber();
		}
	}

}
