/*
 * Paints crosswords over a page canvas, including the cell being edited, the direction arrow, the
 * rest of the selected word, the cell contents and a hint box for crosswords not yet activated.
 * The edited cell and direction are pushed in through markEditedCell by the manager, and
 * drawObjects passes each crossword to drawCrossword. Paints are built once in the constructor and
 * reused, so colour and text size are set just before each draw.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class InteractiveObjectsRenderer {
    //CONSTS



    public static final String ARROW_SIGN_RIGHT= "\u21E8";
    public static final String ARROW_SIGN_DOWN= "\u21E9";


    //PROPERTIES
    protected Paint mPaintEditedCellMark;
    protected Paint mPaintEditedWordMark;
    protected Paint mPaintCrosswordEditableCells;
    protected Paint mPaintCrosswordDirectionArrows;


    //object activation hint
    protected RectF mActivationHintRect = new RectF();
    protected Paint mPaintActivationHint;
    protected Paint mPaintActivationHintText; //text paint for the hint box
    protected String mActivateHintText;

    protected Crossword.Cell mCurrEditedCell;
    protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;



    //CONSTRUCTORS
    public InteractiveObjectsRenderer(Context ctx) {
        mPaintEditedCellMark = new Paint();
        mPaintEditedCellMark.setStyle(Paint.Style.FILL_AND_STROKE);
        // ARGB colour with alpha 0x4D (about 30%) over cyan, so the page shows through the
        // edited-cell mark.
        mPaintEditedCellMark.setColor(0x4D00FFFF);

        mPaintEditedWordMark = new Paint();
        mPaintEditedWordMark.setStyle(Paint.Style.FILL_AND_STROKE);
        // Black at alpha 0x1A (about 10%), a faint shade for the other cells of the edited word.
        mPaintEditedWordMark.setColor(0x1A000000);

        mPaintCrosswordEditableCells = new Paint();
        mPaintCrosswordEditableCells.setColor(Color.BLACK);
        mPaintCrosswordEditableCells.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCrosswordEditableCells.setTextAlign(Paint.Align.CENTER);
        mPaintCrosswordEditableCells.setAntiAlias(true);


        mPaintCrosswordDirectionArrows = new Paint();
        mPaintCrosswordDirectionArrows.setColor(Color.BLACK);
        mPaintCrosswordDirectionArrows.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCrosswordDirectionArrows.setTextAlign(Paint.Align.CENTER);
        mPaintCrosswordDirectionArrows.setAntiAlias(true);

        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        mPaintCrosswordDirectionArrows.setTypeface(typeface);




        mPaintActivationHint = new Paint();
        mPaintActivationHint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Black at alpha 0x80 (about 50%) behind the white hint text.
        mPaintActivationHint.setColor(0x80000000);
        mPaintActivationHint.setAntiAlias(true);

        mPaintActivationHintText = new Paint();
        mPaintActivationHintText.setColor(Color.WHITE);
        mPaintActivationHintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintActivationHintText.setTextAlign(Paint.Align.CENTER);
        mPaintActivationHintText.setAntiAlias(true);

        //prepare strings
        mActivateHintText = ctx.getText(R.string.interactiveObjectActivationHint).toString();
    }


    //PUBLIC METHODS


    public void drawObjects(Canvas canvas, List<InteractiveObject> iObjs) {
        int boxIdx = 0;

        // Only CROSSWORD objects are drawn here; other types draw nothing.
        for(InteractiveObject iObj : iObjs) {

            switch(iObj.getType()) {
                case CROSSWORD:
                    drawCrossword(canvas, iObj);
                    break;
                case BOX:

                    Integer.toString(boxIdx);
                    boxIdx++;
                    break;
            }

        }

    }


    public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION wDir) {
        mCurrEditedCell = cell;
        mCurrEditDirectionChangeArrow = wDir;
    }

    //PROTECTED

    protected void drawBox(Canvas canvas, InteractiveObject iObje) {

    }


    protected void drawCrossword(Canvas canvas, InteractiveObject iObj) {
        if(iObj.getType() != InteractiveObject.TYPE.CROSSWORD )
            throw new IllegalArgumentException();


        canvas.save();

        Crossword crossword = (Crossword)iObj;
        Crossword.Cell cells[][] = crossword.getCells();


        int avgCellW = 0;
        int avgCellH = 0;

        int numValidCells = 0;

        //now cycle through the cells and draw their content
        for(int i = 0; i < cells.length; i++) {
            for(int j = 0; j < cells[i].length; j++) {

                // When crosswords are highlighted, the edit marks below are suppressed and only
                // the cell contents and hint are drawn.
                boolean crosswordsHighlight = InteractiveObjectsManager.get().isIOTypeHighlighted(InteractiveObject.TYPE.CROSSWORD);


                Crossword.Cell cell = cells[i][j];

                // Null entries are grid positions without a cell; they are skipped and left out of
                // the averages used for the hint box.
                if(cell != null) {
                    avgCellW += cell.scaledWidth();
                    avgCellH += cell.scaledHeight();
                    numValidCells++;

                    //is cell the selected one ?
                    if(cell == mCurrEditedCell && !crosswordsHighlight) {
                        canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintEditedCellMark);
                        // The arrow goes in the neighbouring cell in the edit direction, sized to
                        // 0.8 of that cell's height; when there is no neighbour, no arrow is
                        // drawn.
                        if(mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.HORIZONTAL && cell.cellRight() != null) {
                            mPaintCrosswordDirectionArrows.setTextSize(cell.cellRight().scaledHeight() *.8f);

                            canvas.drawText(ARROW_SIGN_RIGHT, cell.cellRight().scaledCenterX(), cell.cellRight().scaledCenterY() + mPaintCrosswordDirectionArrows.getTextSize() *.16f, mPaintCrosswordDirectionArrows);


                        }else if(mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.VERTICAL && cell.cellDown() != null) {
                            mPaintCrosswordDirectionArrows.setTextSize(cell.cellDown().scaledHeight() *.8f);

                            canvas.drawText(ARROW_SIGN_DOWN, cell.cellDown().scaledCenterX(), cell.cellDown().scaledCenterY() + mPaintCrosswordDirectionArrows.getTextSize() *.3f, mPaintCrosswordDirectionArrows);

                        }

                    }else if(mCurrEditedCell != null && !crosswordsHighlight) {
                        // A non-negative index means this cell belongs to the word selected
                        // through the edited cell.
                        if(mCurrEditedCell.indexInSelectedWord(cell) >= 0) {
                            canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintEditedWordMark);

                        }
                    }

                    switch(cell.getType()) {
                        case NON_EDITABLE:
                            // The shared paint's colour is changed for every cell, yet only
                            // EDITABLE cells draw anything, and they reset it to black.
                            mPaintCrosswordEditableCells.setColor(0x99FFFF00);
                            break;
                        case INVALID:
                            mPaintCrosswordEditableCells.setColor(0x99FF0000);
                            break;
                        case EDITABLE:
                            mPaintCrosswordEditableCells.setColor(Color.BLACK);


                            // Text is 0.8 of the cell height with its baseline 0.4 of the text
                            // size below the centre, which roughly centres it; e.g. a 50px cell
                            // gives 40px text drawn at centre + 16.
                            mPaintCrosswordEditableCells.setTextSize(cell.scaledHeight() * .8f);
                             if(cell.getContent() != null) {
                                 canvas.drawText(cell.getContent(), cell.scaledCenterX(), cell.scaledCenterY() + (mPaintCrosswordEditableCells.getTextSize() * .4f), mPaintCrosswordEditableCells);
                             }

                            break;
                    }


                }
            }
        }

        //draw activation hint - if necessary


        if(!iObj.isActivated()) {

            // The averages use integer division over the cells that exist; e.g. 10 cells totalling
            // 200 in width and 300 in height give 20 by 30.
            avgCellW /= numValidCells;
            avgCellH /= numValidCells;

            final int BOX_CELL_WIDTHS = 6;
            final int BOX_CELL_HEIGHTS = 2;

            // The box is six average cells wide and two high, centred on the crossword; with 20 by
            // 30 cells it is 120 by 60 and starts 60 left of and 30 above the centre.
            int boxW = avgCellW * BOX_CELL_WIDTHS;
            int boxH = avgCellH * BOX_CELL_HEIGHTS;

            int boxX = iObj.scaledCenterX() - (boxW >> 1);
            int boxY = iObj.scaledCenterY() - (boxH >> 1);


            mActivationHintRect.set(boxX, boxY, boxX + boxW, boxY + boxH);


            // Three quarters of the average cell height, using shifts; e.g. 30 gives 15 + 7 = 22.
            mPaintActivationHintText.setTextSize((avgCellH >> 1) + (avgCellH >> 2));

            // The corner radius equals the average cell height.
            canvas.drawRoundRect(mActivationHintRect, avgCellH, avgCellH, mPaintActivationHint); //semi-tranparent block

            canvas.drawText(mActivateHintText, iObj.scaledCenterX(), iObj.scaledCenterY() + (mPaintActivationHintText.getTextSize() * .4f), mPaintActivationHintText);
        }


        // Restores the state saved at the start, keeping the canvas save stack balanced.
        canvas.restore();

    }

}
