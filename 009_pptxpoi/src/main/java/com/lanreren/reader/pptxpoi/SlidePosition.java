/*
 * Position inside a presentation, given by file, 1-based slide index and row, plus a title used
 * only for display. Ordering, equality and hashing use the file, index and row and ignore the
 * title and distance. It also renders positions for display and section anchors.
 */
package com.lanreren.reader.pptxpoi;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.implement.position.AbstractPosition;

import java.io.File;

/**
 * Implementation for a position in an pptx or pptm document, given by slide
 * index and row.
 * 
 */
public final class SlidePosition extends AbstractPosition
{
    protected String title;
	protected int index;
	protected int row;

	@Override
	public String toString()
	{
		// Gives file name, slide and row, e.g. "talk.pptx:3/120".
		return super.getFile().getName() + ":" + this.index + "/" + this.row;
	}

	public SlidePosition(File pFile, String pSlideTitle, int pSlideIndex, int pRow)
	{
		super(pFile, 0);
		this.title = pSlideTitle;
		this.index = pSlideIndex;
		this.row = pRow;
	}

	@Override
	public int compareTo(PositionInterface pComparedNoCast)
	{
		if (!(pComparedNoCast instanceof SlidePosition))
			throw new IllegalArgumentException("Object must be an instance of a SlidePosition object.");
		final SlidePosition lCompared = (SlidePosition) pComparedNoCast;

		int i;
		i = this.file.getAbsolutePath().compareToIgnoreCase(lCompared.getFile().getAbsolutePath());
		if (i != 0)
			return i;
		i = this.index - lCompared.index;
		if (i != 0)
			return i;
		return (this.row - lCompared.row);
	}

	@Override
	public boolean equals(Object pOtherNoCast)
	{
		if (pOtherNoCast instanceof SlidePosition)
		{
			final SlidePosition lOther = (SlidePosition) pOtherNoCast;
			// Uses the same three fields as hashCode, but compares files with File.equals rather
			// than the case-blind path check in compareTo.
			return this.row == lOther.row && this.index == lOther.index && this.file.equals(lOther.file);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		int lHash = 1;
		lHash = (lHash * 17) + this.row;
		lHash = (lHash * 13) + this.index;
		lHash = (lHash * 31) + this.file.hashCode();
		return lHash;
	}
	
	public String getPosInFile()
	{
		// For index 3 and title "Intro" yields "Slide 3 Intro"; a null or empty title gives just
		// "Slide 3".
		return "Slide " + this.index + ((this.title != null && !this.title.isEmpty()) ? " " + this.title : "");
	}
	
	public String toHtmlLink(String pText, String pParameter, String pToolTipComment)
	{
		throw new UnsupportedOperationException();
	}

	public AbstractPosition prototype()
	{
		// Copies the fields and the distance from the base class into a new independent position.
		SlidePosition lNew =  new SlidePosition(this.file, title, this.index, this.row); 
		lNew.setDistance(getDistance());
		return lNew;
	}

	 public String getSectionID()
    {
        // For index 3 yields "#slide3".
        return new StringBuilder("#slide").append(index).toString();
    }
}
