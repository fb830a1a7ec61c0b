/*
 * Lets the user type into crossword cells through one edit field that is laid over the active
 * cell. activateKeyboardForCell picks the word direction, works out the cell that typing moves to
 * next, tells the InteractiveObjectsManager which cell is being edited, moves the field over that
 * cell and then focuses it and shows the keyboard after a delay. onTextChanged writes each typed
 * character into the current cell and moves forward, or on delete clears a cell and moves back.
 * The current cell, next cell, direction and offered direction arrow are shared between these
 * methods. setupCurrentScroll must run before activation so the field lands on the cell, and
 * page-load events trigger a redraw when they concern the shown pages.
 */
package com.obnomex.pdf.interactive.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.crosswords.Crossword;

public class CrosswordUIHelper implements TextWatcher, EvReceiver {
    final private ViewGroup mParentViewGroup;
    final private CrosswordEditText mEdit;
    final private FrameLayout.LayoutParams mEditLp;
    /**
     * mCurrCell is null while no cell is being edited, and text changes are then ignored;
     * mNextCell is where typing moves after a character is written, and null there ends editing
     * unless the crossword is a sudoku.
     */
    private Crossword.Cell mCurrCell, mNextCell;
    private Crossword.Cell[] mCurrWord;
    /**
     * mCurrChangeDirectionArrow is the other direction offered at the start of a word; a later tap
     * on the neighbour in that direction switches the current cell to it instead of moving.
     */
    private Crossword.WORD_DIRECTION mCurrDirection, mCurrChangeDirectionArrow = null;
    private Crossword mCurrentCrossword;
    /**
     * Scroll offset of the parent, added to the cell's scaled position when placing the edit
     * field.
     */
    private float mCurrParentScrollX, mCurrParentScrollY;
    /**
     * One or two raw page indexes on screen; while null, every page-load event causes a redraw.
     */
    private int[] mRawPageIdx;
    private InteractiveObjectsManager.InteractivePage mIPage;

    public CrosswordUIHelper(ViewGroup parentViewGroup) {
        mParentViewGroup = parentViewGroup;
        // Placeholder size only; each activation sets the real margins, width and height.
        mEditLp = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        mEdit = new CrosswordEditText(parentViewGroup.getContext());
        mEdit.setGravity(Gravity.BOTTOM);
        mEdit.setLayoutParams(mEditLp);
        mEdit.setFocusable(true);
        mEdit.setFocusableInTouchMode(true);
        parentViewGroup.addView(mEdit);
        // The listener stays attached except while activateKeyboardForCell appends cell content to
        // the field.
        mEdit.addTextChangedListener(this);
        EV.register("interactiveObjsLoadedForPage", this);
    }


    public void setupPage(int[] rawPageIdxs) {
        mRawPageIdx = rawPageIdxs;
    }


    public void setupCurrentScroll(float x, float y) {
        mCurrParentScrollX = x;
        mCurrParentScrollY = y;
    }

    /**
     * Clears all editing state and the edited-cell mark; a focus runnable still pending from
     * activateKeyboardForCell sees the null cell and does nothing.
     */
    public void deactivateKeyboardForCell() {
        PdfReaderActivity.get().hideKeyboard(mEdit);
        mCurrCell = null;
        mCurrDirection = null;
        mNextCell = null;
        InteractiveObjectsManager.get().markEditedCell(null, null);
    }

    public void activateKeyboardForCell(Crossword.Cell cell, boolean autodetectNextCell, Crossword.WORD_DIRECTION manualNextCellDirection) {
        // Tapping the cell just below the current one while the vertical arrow is offered does not
        // move there: the current cell is activated again with the vertical direction, and the
        // next check does the same for the right neighbour and horizontal.
        if (autodetectNextCell && mCurrCell != null && cell == mCurrCell.cellDown() && mCurrChangeDirectionArrow == Crossword.WORD_DIRECTION.VERTICAL) {
            activateKeyboardForCell(mCurrCell, autodetectNextCell, Crossword.WORD_DIRECTION.VERTICAL);
            return;
        }
        if (autodetectNextCell && mCurrCell != null && cell == mCurrCell.cellRight() && mCurrChangeDirectionArrow == Crossword.WORD_DIRECTION.HORIZONTAL) {
            activateKeyboardForCell(mCurrCell, autodetectNextCell, Crossword.WORD_DIRECTION.HORIZONTAL);
            return;
        }
        mCurrCell = cell;

        Crossword.WORD_DIRECTION nextCellChangeDirection = null;
        if (autodetectNextCell) {
            // An explicit direction wins; otherwise the cell chooses one itself.
            mCurrDirection = manualNextCellDirection != null ? manualNextCellDirection : cell.autochooseWordDirection();
            if (mCurrDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                mCurrWord = mCurrCell.getHorizontalWord();
                mCurrCell.setCurrWordDirecton(mCurrDirection);
            } else if (mCurrDirection == Crossword.WORD_DIRECTION.VERTICAL) {
                mCurrWord = mCurrCell.getVerticalWord();
                mCurrCell.setCurrWordDirecton(mCurrDirection);
            } else {
                mCurrWord = null;
                mCurrCell.setCurrWordDirecton(null);
            }

            // An editable cell above or to the left counts as the middle of a word, unless both
            // those neighbours are editable and both empty, or both editable and both filled. Only
            // the start-of-word case can offer a direction change: if the right and lower
            // neighbours are editable and empty and both words are longer than 2 cells, the
            // direction not chosen is offered. Example: direction HORIZONTAL, horizontal word of 4
            // cells, vertical word of 3, both neighbours empty gives a VERTICAL arrow.
            if ((mCurrCell.cellUpEditable() || mCurrCell.cellLeftEditable()) && !(mCurrCell.cellLeftEditable() && mCurrCell.cellLeft().isEmpty() && mCurrCell.cellUpEditable() && mCurrCell.cellUp().isEmpty()) && !(mCurrCell.cellLeftEditable() && mCurrCell.cellLeft().isFilled() && mCurrCell.cellUpEditable() && mCurrCell.cellUp().isFilled())) {
                // najjkompleksnejsi pripad ak je zlovek v strede slova.
            } else {
                //pripad ak je zlovek na zaciatku slova
                if (mCurrCell.cellRightEditable() && mCurrCell.cellRight().isEmpty() && mCurrCell.cellDownEditable() && mCurrCell.cellDown().isEmpty() && mCurrCell.getHorizontalWord().length > 2 && mCurrCell.getVerticalWord().length > 2) {
                    if (mCurrDirection == Crossword.WORD_DIRECTION.HORIZONTAL)
                        nextCellChangeDirection = Crossword.WORD_DIRECTION.VERTICAL;
                    else if (mCurrDirection == Crossword.WORD_DIRECTION.VERTICAL)
                        nextCellChangeDirection = Crossword.WORD_DIRECTION.HORIZONTAL;
                }
            }

        }
        if (mCurrCell != null) {
            // When autodetectNextCell is false, mCurrDirection keeps its value from the last
            // autodetecting call, so typing runs along the same word; with no direction mNextCell
            // is not recomputed here.
            if (mCurrDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                Crossword.Cell nextCellRight;
                // Without an editable right neighbour nextCellRight ends up null, and the scan
                // below then sets mNextCell to null.
                if (mCurrCell.cellRightEditable()) {
                    nextCellRight = mCurrCell;
                } else {
                    nextCellRight = null;
                    while ((mNextCell = nextCellRight) != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
                        if (mNextCell.cellRightEditable()) {
                            nextCellRight = mNextCell;
                            break;
                        }
                    }
                }

                // skip filled cells; a filled cell without an editable right neighbour leaves no next cell
                while ((mNextCell = nextCellRight != null ? nextCellRight.cellRight() : null) != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
                    // Example: current cell C, then filled A, then empty B, all editable: the scan
                    // passes A and stops with mNextCell at B.
                    if (mNextCell.cellRightEditable()) {
                        nextCellRight = mNextCell;
                    } else {
                        nextCellRight = null;
                    }
                }
            } else if (mCurrDirection == Crossword.WORD_DIRECTION.VERTICAL) {
                Crossword.Cell nextCellDown;
                // Same search as the horizontal case, going down instead of right.
                if (mCurrCell.cellDownEditable()) {
                    nextCellDown = mCurrCell;
                } else {
                    nextCellDown = null;
                    while ((mNextCell = nextCellDown) != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
                        if (mNextCell.cellDownEditable()) {
                            nextCellDown = mNextCell;
                            break;
                        }
                    }

                }
                // skip filled cells; a filled cell without an editable lower neighbour leaves no next cell
                while ((mNextCell = nextCellDown != null ? nextCellDown.cellDown() : null) != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
                    if (mNextCell.cellDownEditable()) {
                        nextCellDown = mNextCell;
                    } else {
                        nextCellDown = null;
                    }
                }

            }

        }
        // Remembered so the next call can recognise a tap on the neighbour in the offered
        // direction.
        mCurrChangeDirectionArrow = nextCellChangeDirection;
        InteractiveObjectsManager.get().markEditedCell(mCurrCell, nextCellChangeDirection);


        // The listener is removed so appending the cell's content does not run onTextChanged,
        // which would write it back and move to the next cell.
        mEdit.removeTextChangedListener(this);
        if (cell.getContent() != null) {
            // onTextChanged reads only the last character of the field, so text left from earlier
            // cells does not change what is written.
            mEdit.append(cell.getContent());
        }
        mEdit.addTextChangedListener(this);


        // Example: cell scaledLeft 120 with scroll X 30 gives a left margin of 150.
        mEditLp.setMargins(Math.round(cell.scaledLeft() + mCurrParentScrollX), Math.round(cell.scaledTop() + mCurrParentScrollY), 0, 0);
        mEditLp.width = cell.scaledWidth();
        final int parentViewGroupHeight = mParentViewGroup.getHeight();
        // Twice the cell height, clipped to the room below the field's top. Example: cell height
        // 40, parent height 500, top margin 470 gives min(80, 30) = 30.
        mEditLp.height = Math.min(cell.scaledHeight() * 2, parentViewGroupHeight - mEditLp.topMargin);

        mEdit.setLayoutParams(mEditLp);

        // Focus and keyboard wait 200 ms, and the current cell is checked again because editing
        // may have ended meanwhile.
        mEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrCell == null) return;
                if (PdfReaderActivity.get().getCurrentFocus() != null)
                    PdfReaderActivity.get().getCurrentFocus().clearFocus();
                mEdit.requestFocus();
                mEdit.performClick();
                PdfReaderActivity.get().showKeyboard(mEdit);

                // In this soft input mode the page is scrolled 500 ms later so the cell sits at
                // the top-left; a crossword on the second page adds one scaled page width to reach
                // it.
                if (PdfReaderActivity.get().windowSoftInputAdjustResizeCrosswordsPageOnly()) {
                    if (mCurrCell != null) {
                        PdfReaderActivity.get().updateSoftInputMode(true);
                        mParentViewGroup.postInvalidate();
                        mEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurrCell != null && mParentViewGroup != null) {
                                    int x = mCurrCell.scaledLeft();
                                    if (mCurrCell.getParentCrossword() != null && mCurrCell.getParentCrossword().isOnPage2()) {
                                        x += mCurrCell.getParentCrossword().scaledPageWidth();
                                    }
                                    mParentViewGroup.scrollTo(x, mCurrCell.scaledTop());
                                }
                            }
                        }, 500);
                    }
                }


            }
        }, 200);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No active cell means nothing to write into.
        if (mCurrCell == null) return;

        if (count > 0) {
            //ADD
            final String addedText = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            mCurrCell.setContent(addedText);

            // In a sudoku the keyboard stays on the cell when there is no next cell, so the digit
            // can be typed over.
            boolean ignoreSudokuMagic = mCurrentCrossword != null && mCurrentCrossword.getCrosswordType() == Crossword.CROSSWORD_TYPE.SUDOKU;
            if (mNextCell != null) {
                // Moving on without autodetection keeps the current direction, and the direction
                // arrow is cleared.
                activateKeyboardForCell(mNextCell, false, null);
            } else if (!ignoreSudokuMagic) {
                deactivateKeyboardForCell();
            }
            mParentViewGroup.postInvalidate();

        } else {
            //DELETE
            if (mCurrCell.isEmpty()) {
                Crossword.Cell prevCell;
                if (mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.HORIZONTAL) {
                    prevCell = mCurrCell.cellLeft();
                } else if (mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL) {
                    prevCell = mCurrCell.cellUp();
                } else prevCell = null;
                if (prevCell == null) {
                    // The direction is chosen again, then the previous cell is looked up anew from
                    // the cell's possibly changed direction.
                    if (mCurrCell.autochooseWordDirectionAfterDeleteCurrCell() != null) {//je akteivtny nejak smer
                        if (mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.HORIZONTAL)
                            prevCell = mCurrCell.cellLeft();
                        else if (mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL)
                            prevCell = mCurrCell.cellUp();
                        if (prevCell != null) {
                            prevCell.setContent(null);
                            activateKeyboardForCell(prevCell, false, null);
                        } else
                            deactivateKeyboardForCell();//ak je aktivny smer ale neexistuje dalsie policko
                    } else
                        deactivateKeyboardForCell();//ak je mameme neznamy smer, tak prístupná je iba táto jedna bunka
                } else {
                    prevCell.setContent(null);
                    activateKeyboardForCell(prevCell, false, null);
                }


            } else {
                // Deleting on a filled cell clears only that cell and keeps editing it, after
                // choosing the direction again.
                mCurrCell.autochooseWordDirectionAfterDeleteCurrCell();
                mCurrCell.setContent(null);
            }

        }
        mParentViewGroup.postInvalidate();

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    public boolean uiEvent(String eventId, Object data) {
        if (eventId.equals("interactiveObjsLoadedForPage")) {
            mIPage = (InteractiveObjectsManager.InteractivePage) data;
            // Redraws only for a page currently shown, or for any page while no pages are set; the
            // event id is reported handled either way.
            if (mRawPageIdx == null || (mIPage.rawPageIdx == mRawPageIdx[0] || (mRawPageIdx.length > 1 && mIPage.rawPageIdx == mRawPageIdx[1])))
                mParentViewGroup.postInvalidate();
            return true;
        }
        return false;
    }

    public void setCurrentCrossword(Crossword currentCrossword) {
        mCurrentCrossword = currentCrossword;
        // Sudokus get the number keyboard and other crosswords the text one, each with capitals
        // forced and suggestions off.
        int additionalInputs = mCurrentCrossword != null && mCurrentCrossword.getCrosswordType() == Crossword.CROSSWORD_TYPE.SUDOKU ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        mEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                additionalInputs);
    }
}
