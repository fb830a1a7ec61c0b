/*
 * A RectF in page coordinates carrying a run of text, the run's start offset in the page text and
 * the page size its coordinates belong to. drawRect scales the rect to a target page size, shifts
 * it by a page offset and paints it, optionally only the part covering a character sub-range,
 * taking every character as equally wide.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {

    public float pageWidth;
    public float pageHeight;
    public int offsetInPageText;
    public String text;


    public PdfTextRect(String text, int offsetInPageText, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
        super();
        set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = text;
        this.offsetInPageText = offsetInPageText;
    }

    public void drawRect(Canvas canvas, Paint paint, float width, float height, float pageOffsetX, float pageOffsetY) {
        drawRect(canvas, paint, 0, this.text.length(), width, height, pageOffsetX, pageOffsetY);
    }

    public void drawRect(Canvas canvas, Paint paint, int offsetMarked, float width, float height, float pageOffsetX, float pageOffsetY) {
        drawRect(canvas, paint, offsetMarked, this.text.length(), width, height, pageOffsetX, pageOffsetY);
    }

    public void drawRect(Canvas canvas, Paint paint, int offsetMarked, int offsetMarkedEnd, float width, float height, float pageOffsetX, float pageOffsetY) {
        // 1/min(pH/h, pW/w) equals the larger of h/pH and w/pW; e.g. page 600x800 drawn at 300x400
        // gives scale 0.5.
        float scale = 1 / Math.min((pageHeight / height), (pageWidth / width));

        float scaledLeft = pageOffsetX + left * scale;
        float scaledTop = pageOffsetY + top * scale;
        float scaledRight = pageOffsetX + left * scale + width() * scale;
        float scaledBottom = pageOffsetY + top * scale + height() * scale;

        // The scaled width is split evenly per character; e.g. width 100 over 4 characters gives
        // 25 each.
        float textMarkRectWidthPerchar = (scaledRight - scaledLeft) / text.length();
        float markLeft = scaledLeft;
        float markRight = scaledRight;

        // The left edge moves only for a start strictly inside the text; 0, negative or too large
        // keeps the full left edge.
        if (offsetMarked > 0 && offsetMarked < text.length()) {
            markLeft = scaledLeft + offsetMarked * textMarkRectWidthPerchar;
        }

        // The right edge pulls back by the characters after the end; e.g. length 4 and end 3 moves
        // it left by 25; an end not below length or not past the start keeps the full right edge.
        if (offsetMarkedEnd < text.length() && offsetMarkedEnd > offsetMarked) {
            markRight = scaledRight + (offsetMarkedEnd - text.length()) * textMarkRectWidthPerchar;
        }
        canvas.drawRect(markLeft, scaledTop, markRight, scaledBottom, paint);
    }

    /**
     * Exclusive end offset of this run in the page text.
     */
    public int endOffsetInPageText() {
        return offsetInPageText + text.length();
    }

    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left="
                + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
    }


}
