package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

import java.util.List;

/**
 * One hit of the text search: the page, the text runs the hit covers and a short piece of the
 * page text around it for the results list.
 */
public class PdfTextSearchResult {

	protected static Paint mHighlightPaint;

	static {
		mHighlightPaint = new Paint();
		mHighlightPaint.setStyle(Paint.Style.FILL);
		// yellow at about 40% so the text stays readable
		mHighlightPaint.setColor(0x66FFD700);
	}

	protected final PdfRawPage mRawPage;
	protected final List<PdfTextRect> mRects;
	protected final int mStartOffset;
	protected final int mEndOffset;
	protected final String mResultText;

	/**
	 * @param rawPage     the page of the hit
	 * @param rects       the text runs the hit touches
	 * @param startOffset first character of the hit in the page text
	 * @param endOffset   end (exclusive) of the hit in the page text
	 * @param resultText  the piece of page text shown in the list
	 */
	public PdfTextSearchResult(PdfRawPage rawPage, List<PdfTextRect> rects, int startOffset, int endOffset, String resultText) {
		mRawPage = rawPage;
		mRects = rects;
		mStartOffset = startOffset;
		mEndOffset = endOffset;
		mResultText = resultText;
	}

	public PdfRawPage getRawPage() {
		return mRawPage;
	}

	public int getRawPageIdx() {
		return mRawPage.getIdx();
	}

	public String getResultText() {
		return mResultText;
	}

	public List<PdfTextRect> getRects() {
		return mRects;
	}

	/**
	 * Marks the hit on a page drawn at width x height with its top left at (pageOffsetX, pageOffsetY).
	 * Only the characters of the hit are marked inside each run.
	 */
	public void draw(Canvas canvas, float width, float height, float pageOffsetX, float pageOffsetY) {
		for (PdfTextRect r : mRects) {
			int from = Math.max(0, mStartOffset - r.offsetInPageText);
			int to = Math.min(r.text.length(), mEndOffset - r.offsetInPageText);
			r.drawRect(canvas, mHighlightPaint, from, to, width, height, pageOffsetX, pageOffsetY);
		}
	}

	@Override
	public String toString() {
		return "PdfTextSearchResult [page=" + getRawPageIdx() + ", text=" + mResultText + "]";
	}
}
