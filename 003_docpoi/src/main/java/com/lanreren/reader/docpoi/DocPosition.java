/*
 * Marks a place in a .doc file by paragraph index, together with the chapter number and title
 * inherited from ChapterPosition. Positions sort by the index, and the index also serves as the
 * URI fragment.
 */
package com.lanreren.reader.docpoi;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.ChapterPosition;

import java.io.File;

/** Position of a paragraph in a .doc file, with the chapter it belongs to.
 */
public final class DocPosition extends ChapterPosition {
	/**
	 * Index of the paragraph within the document range.
	 */
	private int paragraphID;

	int getParagraphID() { return paragraphID; }
	void setParagraphID(int pParagraphID) { paragraphID = pParagraphID; }
	
	public DocPosition(File pFile, HeadingNumber pChapterNumber, String pChapterTitle, int pParaIndex) {
		super(pFile, pChapterNumber, pChapterTitle);
		paragraphID = pParaIndex;
	}

	/**
	 * Used for text that comes before any numbered heading, with an empty number and title.
	 */
	public DocPosition(File pFile, int pParaIndex) {
		super(pFile, new HeadingNumber(), "");
		paragraphID = pParaIndex;
	}
	
	/**
	 * Expects another DocPosition; any other type throws ClassCastException. Index 5 against 12
	 * returns -7.
	 */
	@Override
	public int compareTo(PositionInterface pOtherNoCast) {
		DocPosition lOther = (DocPosition) pOtherNoCast;
		return paragraphID - lOther.paragraphID;
	}

	@Override
	public String getUriParameters() {
		return "#paragraph=" + paragraphID;
	}

	/**
	 * Copies file, chapter and title together with the current index. The reader then moves the
	 * copy on with setParagraphID.
	 */
	@Override
	public AbstractPosition prototype() {
		return new DocPosition(file, chapter, title, paragraphID);
	}
}
