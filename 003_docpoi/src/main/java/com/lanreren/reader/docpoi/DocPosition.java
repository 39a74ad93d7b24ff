package com.lanreren.reader.docpoi;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.ChapterPosition;

import java.io.File;

/** Position of a paragraph in a .doc file, with the chapter it belongs to.
 */
public final class DocPosition extends ChapterPosition {
	private int pagargrapID;

	int getPagargrapID() { return pagargrapID; }
	void setPagargrapID(int pParagrapID) { pagargrapID = pParagrapID; }
	
	public DocPosition(File pFile, HeadingNumber pChapterNumber, String pChapterTitle, int pParaIndex) {
		super(pFile, pChapterNumber, pChapterTitle);
		pagargrapID = pParaIndex;
	}

	public DocPosition(File pFile, int pParaIndex) {
		super(pFile, new HeadingNumber(), "");
		pagargrapID = pParaIndex;
	}
	
	@Override
	public int compareTo(PositionInterface pOtherNoCast) {
		DocPosition pOther = (DocPosition) pOtherNoCast;
		return pagargrapID - pOther.pagargrapID;
	}

	@Override
	public String getUriParameters() {
		return "#paragraph=" + pagargrapID;
	}

	@Override
	public AbstractPosition prototype() {
		return new DocPosition(file, chapter, title, pagargrapID);
	}
}
