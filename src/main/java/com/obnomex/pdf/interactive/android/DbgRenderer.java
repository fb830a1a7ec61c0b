/*
 * Draws interactive objects in debug colours on a canvas. drawObjects goes through the list and
 * handles only crosswords: each cell is filled in a translucent colour chosen by its cell type,
 * the crossword gets an outline, and a label of running index and crossword type goes near its
 * top-left corner. drawBox draws a box with the same fill, outline and label scheme. The two Paint
 * objects are shared and get their colours set again before each use.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.Box;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class DbgRenderer {

    /**
     * Reused for every draw; the fill paint also serves for label text.
     */
    protected Paint mPaintFill, mPaintStroke;

    public DbgRenderer() {
        mPaintStroke = new Paint();
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(3);
        mPaintFill = new Paint();
        mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * The object must be a Box, since it is cast without a check. It gets a translucent fill, an
     * outline and the name in 40 px text, 20 px right of and 40 px below its top-left corner.
     */
    protected void drawBox(Canvas canvas, InteractiveObject iObj, String name) {
        canvas.save();
        final Box box = (Box) iObj;

        mPaintFill.setColor(0x990000ff);
        canvas.drawRect(box.scaledLeft(), box.scaledTop(), box.scaledRight(), box.scaledBottom(), mPaintFill);

        mPaintStroke.setColor(0xff00ffff);
        canvas.drawRect(box.scaledLeft(), box.scaledTop(), box.scaledRight(), box.scaledBottom(), mPaintStroke);

        mPaintFill.setColor(0xffff00ff);
        mPaintFill.setTextSize(40);
        canvas.drawText(name, box.scaledLeft() + 20, box.scaledTop() + 40, mPaintFill);

        canvas.restore();
    }

    protected void drawCrossword(Canvas canvas, InteractiveObject iObj, String name) {
        // Only crossword objects are accepted; anything else throws.
        if (iObj.getType() != InteractiveObject.TYPE.CROSSWORD) throw new IllegalArgumentException();

        canvas.save();
        final Crossword crossword = (Crossword) iObj;
        Crossword.Cell[][] cells = crossword.getCells();
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Crossword.Cell cell = cells[i][j];
                // Grid positions without a cell are left undrawn.
                if (cell == null) continue;


                // Each cell colour has alpha 0x99, so the page shows through.
                switch (cell.getType()) {
                    case INVALID:
                        mPaintFill.setColor(0x99ff0000);
                        break;
                    case EDITABLE:
                        mPaintFill.setColor(0x9900ff00);
                        break;
                    case NON_EDITABLE:
                        mPaintFill.setColor(0x99ffff00);
                        break;

                }
                canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintFill);


            }
        }

        mPaintStroke.setColor(0xff00ffff);
        canvas.drawRect(crossword.scaledLeft(), crossword.scaledTop(), crossword.scaledRight(), crossword.scaledBottom(), mPaintStroke);

        mPaintFill.setColor(0xffff00ff);
        mPaintFill.setTextSize(40);
        canvas.drawText(name, crossword.scaledLeft() + 20, crossword.scaledTop() + 40, mPaintFill);

        canvas.restore();
    }


    public void drawObjects(Canvas canvas, List<InteractiveObject> objectList) {
        int idx = 0;
        for (InteractiveObject iObj : objectList) {
            switch (iObj.getType()) {
                case CROSSWORD:
                    // idx counts crosswords only, so labels run 0, 1, 2 over the crosswords
                    // whatever other objects sit between them; other object types are neither
                    // drawn nor counted.
                    drawCrossword(canvas, iObj, Integer.toString(idx) + "-" + Crossword.typeToStr(((Crossword) iObj).getCrosswordType()));
                    ++idx;
                    break;
            }
        }


    }
}
