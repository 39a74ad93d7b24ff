package com.lanreren.reader.docxpoi;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.ChapterPosition;

import java.io.File;

/** Unique position inside a DOCX file.
 *
 *  The positioning is based on paragraph, i.e. a text position is identified by :
 *  a file, a chapter (and chapter number) and a unique ID of the paragraph.
 *
 */
public final class DocxPosition extends  ChapterPosition{
	/**
	 * Only this index takes part in compareTo; file and chapter are not compared.
	 */
	private int		paragraphID;	// index of the paragraph


	/** Returns the paragraph index of this position */
	int	getParagraphID()    { return paragraphID; }

	/** Create a position at the begin of this chapter (document) */
	public DocxPosition(File pFile, HeadingNumber pChapterNumber, String pChapterTitle, int pParaIndex) {
		super(pFile, pChapterNumber, pChapterTitle );
	    paragraphID = pParaIndex;
	}

	/** Create a position at the begin of this chapter (document) */
	public DocxPosition(File pFile, int pParaIndex) {
		super(pFile, new HeadingNumber(),"" );
	    paragraphID = pParaIndex;
	}


	/**  compares two positions on same location
	 * @param pOtherNoCast other position
	 * @return <0 if this is before other, 0 if equals. >0 if this is later that provided other
	 */
	public int compareTo(PositionInterface pOtherNoCast) {
		// Throws ClassCastException when the other position is not a DocxPosition, so only
		// positions of this document type can be compared.
		DocxPosition lOther = (DocxPosition) pOtherNoCast;
		return  (this.paragraphID - lOther.paragraphID);
	}


// get all additional items for the URI
	public String getUriParameters() {
		StringBuilder ls = new StringBuilder();
		// For example, paragraph 12 yields "#paragraph=12".
		ls.append("#paragraph=");
		ls.append(paragraphID);
		return ls.toString();
	}

	public AbstractPosition prototype() {
		// New instance with the same file, chapter, title and paragraph index.
		return new DocxPosition( this.file, this.chapter, this.title, this.paragraphID );
	}

}
