/*
 * Reads PowerPoint OOXML presentations through POI one slide per call and feeds each piece of text
 * into a CircularBuffer, tagged with a SlidePosition. open must run first: it loads the slideshow
 * and its slide list, which hasMore and readSomething then walk by slideIndex. Within a slide the
 * order is the title, then non-empty notes paragraphs, then comments, then shapes, with group
 * shapes searched recursively. currentSlideTitle is shared state that carries the slide's title
 * into the position of every later piece on that slide.
 */
package com.lanreren.reader.pptxpoi;

import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;
import com.lanreren.util.helpers.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;


import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFComment;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/**
 * 
 * see doc for implement 
 * org.apache.poi:poi-ooxml
 *
 */
public final class ImplDocumentPptxPoi implements TextReaderDefaultConnector
{
	private XMLSlideShow document;
	/**
	 * Reset to null at the start of each slide and set only when a TITLE unit is read, so untitled
	 * slides get null titles in their positions.
	 */
	private String currentSlideTitle;
	private File file;
	private List<XSLFSlide> slides;
	/**
	 * Zero-based index of the next slide to read; closeFile puts it back to 0.
	 */
	private int slideIndex;
	
	/**
	 * Ignores its argument and clears every field, so the same instance can open another file.
	 */
	public void closeFile(File pPath) throws IOException
	{
		this.slides = null;
		this.file = null;
		if (this.document != null)
			this.document.close();
		this.document = null;
		this.currentSlideTitle = null;
		this.slideIndex = 0;
	}

	public String[] getExtensions()
	{
		return new String[]
		{ "pptx", "pptm" };
	}

	public TextReaderDefaultConnector prototype()
	{
		return new ImplDocumentPptxPoi();
	}

	/**
	 * Must be called before hasMore or readSomething, which dereference slides.
	 */
	public void open(File pFile) throws IOException
	{
		this.file = pFile;
		final FileInputStream is = FileHelper.safeOpenInputStream(pFile);
		this.document = new XMLSlideShow(is);

		this.slides = this.document.getSlides();
	}

	// ------------------------------------------------------------------------
	// read slide
	// ------------------------------------------------------------------------

	private enum TYPE
	{
		TEXT, TITLE, COMMENT
	}

	/**
	 * The title is passed on with row 1, while notes and comments use row 0.
	 */
	private void readSlide(int pSlideIndex, XSLFSlide pSlide, CircularBuffer pBuffer)
	{
		String lSlideTitle = pSlide.getTitle();
		this.currentSlideTitle = null;

		// words: page title
		if (lSlideTitle != null && !lSlideTitle.isEmpty())
		{
			readTextUnit(pSlideIndex, lSlideTitle, TYPE.TITLE, 1, pBuffer);
		}

		// words: notes
		XSLFNotes lNotes = pSlide.getNotes();
		if (lNotes != null)
		{
			List<List<XSLFTextParagraph>> textParagraphs = lNotes.getTextParagraphs();
			for (List<XSLFTextParagraph> lBody : textParagraphs)
			{
				// read paragraph
				for (XSLFTextParagraph lPara : lBody)
				{
					// Empty notes paragraphs are skipped so they produce no position.
					if (lPara.getText().length() != 0)
					{
						readTextUnit(pSlideIndex, lPara.getText(), TYPE.COMMENT, 0, pBuffer);
					}
				}
			}
		}
		// iterate over the comments on this slide
		List<XSLFComment> comments = pSlide.getComments();
		if (comments != null)
		{
			for (int k = 0; k < comments.size() ; k++)
			{
				readTextUnit(pSlideIndex, comments.get(k).getText(), TYPE.COMMENT, 0, pBuffer);
			}
		}
	
		// further words: shapes
		for (int j = 0; j < pSlide.getShapes().size(); j++)
		{
			XSLFShape lShape = pSlide.getShapes().get(j);
			// The slide title is passed down so a text shape that repeats it is not emitted twice.
			readShape(lShape,  pSlideIndex, lSlideTitle, pBuffer);
		}
	}

	private void readShape(XSLFShape pShape, int pSlideNumber, String pSlideTitle, CircularBuffer pBuffer)
	{
		if (pShape instanceof XSLFTextShape)
		{
			final XSLFTextShape lShape = (XSLFTextShape) pShape;
			String lText = lShape.getText();
			// ignore text equals to title
			if (!(lText.equals(pSlideTitle) || lText.isEmpty()))
			{
				// The row is the shape anchor's top Y cut to an int, so shapes higher on the slide
				// get smaller rows.
				readTextUnit(pSlideNumber,lText, TYPE.TEXT, (int) pShape.getAnchor().getY(), pBuffer);
			}
		}
		else if (pShape instanceof XSLFGroupShape)
		{
			final XSLFGroupShape lShape = (XSLFGroupShape) pShape;

			for(XSLFShape lSubShape: lShape.getShapes())
			{
				readShape(lSubShape, pSlideNumber, pSlideTitle, pBuffer);
			}
		}
	}

	/**
	 * Drops null or empty text; a TITLE unit updates currentSlideTitle before the position is
	 * built, so the title's own position already carries it.
	 */
	private void readTextUnit(int pSlideIndex, String pText, TYPE pType, int pRow, CircularBuffer pBuffer)
	{
		if (pText == null || pText.isEmpty())
			return;
		if (pType == TYPE.TITLE)
			this.currentSlideTitle = pText;
		// The position is set before the append so the appended text is tagged with it.
		pBuffer.setPosition(new SlidePosition(this.file, this.currentSlideTitle, pSlideIndex, pRow));
		pBuffer.append(pText, 4);
	}

	public void readSomething(CircularBuffer pBuffer) throws IOException
	{
		if (this.slideIndex < this.slides.size())
		{
			// slide numbers passed on are 1-based
			XSLFSlide lSlide = this.slides.get(this.slideIndex ++);
			// slideIndex is incremented before this call, so the first call reads slides.get(0)
			// and reports slide 1.
			readSlide(this.slideIndex, lSlide,  pBuffer);
		}
	}

	public boolean hasMore() throws IOException
	{
		// Becomes false once every slide has been read, e.g. for 3 slides after the third
		// readSomething.
		return this.slideIndex < this.slides.size();
	}

	public AbstractPosition getInitialPosition()
	{
		// Points to slide 1, row 0 with an empty title, matching how readSomething numbers the
		// first slide.
		return new SlidePosition(this.file, "", 1, 0);
	}

}
