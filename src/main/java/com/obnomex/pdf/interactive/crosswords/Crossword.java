/*
 * Models a crossword-style grid as an interactive object: a rectangular array of cells indexed
 * [row][column], each with a type, grid position, unscaled bounds and optional text content. Both
 * constructors attach every non-null cell to this parent and link it to its four grid neighbours.
 * The Cell methods walk those links to find and cache the horizontal and vertical runs through a
 * cell, and to choose the typing direction held in one static field. Layout and cell types
 * round-trip through the class-specific JSON, while typed contents travel separately through
 * stateToJson and stateFromJson.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid size and cells are kept here; page placement, bounds, scale factors and the outer JSON
 * structure come from InteractiveObject through setupPageAndRect, left()/top()/right()/bottom(),
 * mScaleX/mScaleY and getClassSpecificJsonData.
 */
public class Crossword extends InteractiveObject {

    /**
     * Only EDITABLE cells join into words and pass the cell*Editable checks; JSON stores them as
     * "e" and "n", and any other code reads back as INVALID.
     */
    public enum CELL_TYPE {
        INVALID,
        NON_EDITABLE,
        EDITABLE,
    }

    /**
     * The grid constructor only picks GENERIC or SOLUTION_WORD; the other values arrive through
     * JSON.
     */
    public enum CROSSWORD_TYPE {
        INVALID,
        GENERIC,
        SOLUTION_WORD,
        SUDOKU,
    }

    public enum WORD_DIRECTION {
        HORIZONTAL,
        VERTICAL,
    }
    /**
     * Neighbour links, the parent and cached words are filled in by Crossword, not by the Cell
     * constructors, so a freshly built Cell has null neighbours and no parent until a Crossword
     * adopts it.
     */
    public static class Cell {
        /**
         * Content starts null, so the cell counts as empty until setContent is called.
         */
        public Cell(CELL_TYPE type, int xIndex, int yIndex, int left, int top, int right, int bottom){
            mCellType = type;
            mX = xIndex;
            mY = yIndex;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }

        /**
         * Type comes from "t", optional content from "c" (absent gives null, meaning empty) and
         * bounds from "b" as [left, top, right, bottom]. Grid position is passed in because the
         * JSON encodes it only by array position; a missing "t" or "b" throws JSONException.
         */
        public Cell(JSONObject json, int x, int y) throws JSONException {
            mCellType = cellTypeFromStr(json.getString(K_CELL_TYPE));
            mX = x;
            mY = y;
            mContent = json.optString("c", null);
            JSONArray bounds = json.getJSONArray("b");
            mLeft = bounds.getInt(0);
            mTop = bounds.getInt(1);
            mRight = bounds.getInt(2);
            mBottom = bounds.getInt(3);
        }

        /**
         * Tests an ordered chain of neighbour patterns, takes the first match and stores the
         * result in the shared static direction, with HORIZONTAL as the last fallback. Each
         * isFilled or isEmpty call sits after its matching editable check, so the && short-circuit
         * keeps it from running on a null neighbour. An isolated cell with no editable neighbours
         * matches none of the patterns and ends as HORIZONTAL.
         */
        public WORD_DIRECTION autochooseWordDirection(){
            // The first two rules compare the run lengths: a horizontal run of at most two cells
            // beside a vertical run of three or more gives VERTICAL when this cell is in the top
            // or bottom row, and the mirror case gives HORIZONTAL when this cell is in the first
            // or last column, since every cell of the vertical run shares this cell's x.
            Cell[] lastHorizonWord = getHorizontalWord();
            // Example: a cell at y=0, with a horizontal run of 1 and a vertical run of 4 reaching
            // down, matches the first rule and goes VERTICAL.
            Cell[] lastVertWord = getVerticalWord();

            // CORNER CASES
            if(lastHorizonWord.length <= 2 && lastVertWord.length > 2 && (y() == 0 || y() == getParentCrossword().mMaxVerticalCellCount - 1))
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(lastHorizonWord.length > 2 && lastVertWord.length <= 2 && (lastVertWord[0].x() == 0 || lastVertWord[lastVertWord.length - 1].x() == getParentCrossword().mMaxHorizontalCellCount - 1))
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellRightEditable() && cellLeftEditable() && cellLeft().isFilled() && cellDownEditable() && cellDown().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(cellDownEditable() && cellDown().isEmpty() && cellUpEditable() && cellUp().isFilled() &&
                    cellRightEditable() && cellRight().isFilled())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(cellDownEditable() && cellDown().isEmpty() && cellUpEditable() && cellUp().isEmpty() &&
                    cellLeftEditable() && cellLeft().isFilled() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(cellRightEditable() && cellRight().isEmpty() && cellLeftEditable() && cellLeft().isEmpty() &&
                    cellUpEditable() && cellUp().isFilled() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(cellDownEditable() && cellDown().isFilled() && cellUpEditable() && cellLeftEditable() && cellLeft().isFilled() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(cellRightEditable() && cellRight().isEmpty() && !cellLeftEditable() && cellUpEditable() && cellUp().isFilled() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(y() == 0 && x() == 0 && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(y() == 0 && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(x() == 0 && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellLeftEditable() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellUpEditable() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(!cellDownEditable() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellRightEditable() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(!cellRightEditable() && !cellDownEditable() && cellLeftEditable() && !cellUpEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellRightEditable() && !cellDownEditable() && !cellLeftEditable() && cellUpEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(!cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isEmpty() && cellLeftEditable() && cellLeft().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isFilled() && cellLeftEditable() && cellLeft().isEmpty())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if(!cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isFilled() && cellLeftEditable() && cellLeft().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if(!cellRightEditable() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;


            return mCurrWordDirection;
        }

        /**
         * Chooses the direction whose preceding cell is filled, checked in this order: last cell
         * of its horizontal run with a filled left neighbour, last cell of its vertical run with a
         * filled upper neighbour, then a filled predecessor in one run while the other run's
         * predecessor is absent or empty. When nothing matches, the shared direction becomes null
         * and getCurrWord returns null until a direction is set again.
         */
        public WORD_DIRECTION autochooseWordDirectionAfterDeleteCurrCell(){
            Cell[] hWord = getHorizontalWord();
            Cell[] vWord = getVerticalWord();

            // Both indexes are this cell's position in its own runs, 0 when it starts the run.
            int hWordIndex = indexInWord(this, hWord);
            int vWordIndex = indexInWord(this, vWord);

            WORD_DIRECTION newDirection = null;
            // Example: horizontal run [a, b, c] with this == c and b filled gives HORIZONTAL here,
            // whatever the column holds.
            if(hWord[hWord.length - 1] == this && cellLeftEditable() && cellLeft().isFilled()){
                newDirection = WORD_DIRECTION.HORIZONTAL;
            }else if(vWord[vWord.length - 1] == this && cellUpEditable() && cellUp().isFilled()) {
                newDirection = WORD_DIRECTION.VERTICAL;
            }else if(hWordIndex > 0 && hWord[hWordIndex - 1].isFilled() && (vWordIndex == 0 || vWord[vWordIndex - 1].isEmpty())){
                newDirection = WORD_DIRECTION.HORIZONTAL;
            }else if (vWordIndex > 0 && vWord[vWordIndex - 1].isFilled()){
                // When the horizontal predecessor is filled as well, neither inner branch assigns
                // and the result stays null.
                if(hWordIndex == 0)
                    newDirection = WORD_DIRECTION.VERTICAL;
                else if(hWord[hWordIndex - 1].isEmpty())
                    newDirection = WORD_DIRECTION.VERTICAL;
            }

            mCurrWordDirection = newDirection;
            return mCurrWordDirection;
        }

        public int bottom() {
            return mBottom;
        }

        public Cell cellDown() {
            return mCellDown;
        }

        /**
         * False for a missing neighbour and for NON_EDITABLE or INVALID ones; the other three
         * cell*Editable methods apply the same test in their direction.
         */
        public boolean cellDownEditable(){
            return mCellDown != null && mCellDown.mCellType ==  CELL_TYPE.EDITABLE;
        }

        public Cell cellLeft() {
            return mCellLeft;
        }

        public boolean cellLeftEditable(){
            return mCellLeft != null && mCellLeft.mCellType == CELL_TYPE.EDITABLE;
        }

        public Cell cellRight() {
            return mCellRight;
        }

        public boolean cellRightEditable(){
            return mCellRight != null && mCellRight.mCellType == CELL_TYPE.EDITABLE;
        }

        public Cell cellUp() {
            return mCellUp;
        }

        public boolean cellUpEditable(){
            return mCellUp != null && mCellUp.mCellType == CELL_TYPE.EDITABLE;
        }

        public String getContent(){
            return mContent;
        }

        /**
         * Reads the static direction shared by every cell, so the run returned depends on
         * whichever cell last set it; null when no direction is set.
         */
        public Cell[] getCurrWord(){
            if(mCurrWordDirection == WORD_DIRECTION.HORIZONTAL)
                return getHorizontalWord();
            else if(mCurrWordDirection == WORD_DIRECTION.VERTICAL)
                return getVerticalWord();
            else
                return null;
        }

        public WORD_DIRECTION getCurrWordDirection(){
            return mCurrWordDirection;
        }

        /**
         * Walks left to the start of the run of EDITABLE cells, then right counting its length,
         * and copies that run into a new array. If either walk passes a cell that already cached
         * its run, that array is adopted, so once one cell of a run has cached it, other cells of
         * that run reuse the same array. The calling cell is included whatever its own type.
         * Example: row E E N called on the second E gives start at the first E, length 2, result
         * [first, second].
         */
        public Cell[] getHorizontalWord(){
            // cached word, also reused from other cells of the same word
            if(mHWord != null)
                return mHWord;

            Cell tempStartCell = this;
            while(tempStartCell.cellLeft() != null && tempStartCell.cellLeft().getType() == Crossword.CELL_TYPE.EDITABLE){
                tempStartCell = tempStartCell.cellLeft();
                if(tempStartCell.mHWord != null) {
                    mHWord = tempStartCell.mHWord;
                    return mHWord;
                }
            }


            int length = 1;
            Cell tempEndCell = tempStartCell;
            while(tempEndCell.cellRight() != null && tempEndCell.cellRight().getType() == Crossword.CELL_TYPE.EDITABLE){
                tempEndCell = tempEndCell.cellRight();
                length++;
                if(tempEndCell.mHWord != null) {
                    mHWord = tempEndCell.mHWord;
                    return mHWord;
                }
            }
            mHWord =  new Cell[length];
            Cell tempHWord = tempStartCell;
            for(int i = 0; i < mHWord.length; i++){
                mHWord[i] = tempHWord;
                tempHWord = tempHWord.cellRight();
            }
            return mHWord;
        }

        public Crossword getParentCrossword(){
            return mParent;
        }

        public CELL_TYPE getType() {
            return mCellType;
        }

        /**
         * Same as getHorizontalWord, walking up to the start and then down.
         */
        public Cell[] getVerticalWord(){
            // cached word, also reused from other cells of the same word
            if(mVWord != null)
                return mVWord;

            Cell tempStartCell = this;
            while(tempStartCell.cellUp() != null && tempStartCell.cellUp().getType() == Crossword.CELL_TYPE.EDITABLE){
                tempStartCell = tempStartCell.cellUp();
                if(tempStartCell.mVWord != null) {
                    mVWord = tempStartCell.mVWord;
                    return mVWord;
                }
            }


            int length = 1;
            Cell tempEndCell = tempStartCell;
            while(tempEndCell.cellDown() != null && tempEndCell.cellDown().getType() == Crossword.CELL_TYPE.EDITABLE){
                tempEndCell = tempEndCell.cellDown();
                length++;
                if(tempEndCell.mVWord != null) {
                    mVWord = tempEndCell.mVWord;
                    return mVWord;
                }
            }
            mVWord =  new Cell[length];
            Cell tempVWord = tempStartCell;
            for(int i = 0; i < mVWord.length; i++){
                mVWord[i] = tempVWord;
                tempVWord = tempVWord.cellDown();
            }
            return mVWord;
        }

        /**
         * Position of the given cell in the run chosen by the shared direction; -1 when no
         * direction is set or the cell is not in that run.
         */
        public int indexInSelectedWord(Cell cell){
            return indexInWord(cell, getCurrWord());
        }

        /**
         * Compares by reference, not equals, and returns the first match or -1.
         */
        public int indexInWord(Cell cell, Cell[] word){
            if(word == null)
                return -1;

            for(int i = 0; i < word.length; i++){
                if(word[i] == cell)
                    return i;
            }

            return -1;
        }

        /**
         * Only null content counts as empty.
         */
        public boolean isEmpty(){
            return mContent == null;
        }

        public boolean isFilled(){
            return mContent != null;
        }

        public int left() {
            return mLeft;
        }

        public int right() {
            return mRight;
        }

        /**
         * The scaled* methods multiply the stored bounds by the parent's scale factors and round
         * to the nearest integer, so mParent must be set, which both Crossword constructors do.
         */
        public int scaledBottom(){
            return (int)Math.round(mParent.mScaleY * mBottom);
        }

        /**
         * The arithmetic shift halves the sum rounding down: scaled left 10 and right 25 give 17.
         */
        public int scaledCenterX(){
            return (scaledLeft() + scaledRight()) >> 1;
        }

        public int scaledCenterY(){
            return (scaledTop() + scaledBottom()) >> 1;
        }

        public int scaledHeight(){
            return scaledBottom() - scaledTop(); // hint we dont need to round here
        }

        public int scaledLeft(){
            return (int)Math.round(mParent.mScaleX * mLeft);
        }

        public int scaledRight(){
            return (int)Math.round(mParent.mScaleX * mRight);
        }

        public int scaledTop(){
            return (int)Math.round(mParent.mScaleY * mTop);
        }

        public int scaledWidth(){
            return scaledRight() - scaledLeft(); // hint we dont need to round here
        }

        /**
         * Leaves cached runs and the direction untouched; null makes the cell empty again.
         */
        public void setContent(String content){
            mContent = content;

        }

        /**
         * Writes the static field, so the change is seen by every Cell.
         */
        public void setCurrWordDirecton(WORD_DIRECTION wordDirection){
            mCurrWordDirection = wordDirection;
        }

        /**
         * Writes the keys the JSON constructor reads, with "c" only when content exists; any
         * failure returns null instead of throwing. INVALID goes through the cellTypeToStr default
         * and reads back as INVALID.
         */
        public JSONObject toJson(){
            try {
                JSONObject jsonCell = new JSONObject();
                jsonCell.put(K_CELL_TYPE, cellTypeToStr(mCellType));
                if(mContent != null)
                    jsonCell.put("c", mContent);
                JSONArray boundsArr = new JSONArray();
                boundsArr.put(mLeft);
                boundsArr.put(mTop);
                boundsArr.put(mRight);
                boundsArr.put(mBottom);
                jsonCell.put("b", boundsArr);
                return jsonCell;
            }catch (Throwable throwable){
                return null;
            }
        }

        public int top() {
            return mTop;
        }

        public int x() {
            return mX;
        }

        public int y() {
            return mY;
        }
        /**
         * Set by the owning Crossword constructor; the scaled* methods and the first two rules of
         * autochooseWordDirection read it.
         */
        protected Crossword mParent;
        protected CELL_TYPE mCellType;
        /**
         * mX and mY are grid column and row; mLeft to mBottom are unscaled bounds.
         */
        protected int mX, mY, mLeft, mTop, mRight, mBottom;
        /**
         * Filled by the Crossword constructors; null at grid edges, and pointing at null where the
         * neighbouring slot holds no cell.
         */
        protected Cell mCellLeft, mCellRight, mCellUp, mCellDown;
        protected String mContent;
        /**
         * Lazily computed runs; cells of one run can hold the very same array, so changing an
         * element changes it for all of them.
         */
        protected Cell[] mHWord;
        protected Cell[] mVWord;
        /**
         * Static, so one direction is shared by every Cell of every Crossword rather than kept per
         * cell.
         */
        protected static WORD_DIRECTION mCurrWordDirection;
    }

    /**
     * Type names written by typeToStr and matched by typeCrosswordFromStr.
     */
    public static final String INVALID = "INVALID";
    public static final String GENERIC = "GENERIC";
    public static final String SOLUTION_WORD = "SOLUTION_WORD";
    public static final String SUDOKU = "SUDOKU";
    /**
     * "t" is per cell; the count keys and "cells" belong to the class-specific data, while "ts"
     * and "cellsContent" belong to the saved state.
     */
    public static final String K_CELL_TYPE = "t";
    public static final String K_HORIZONTAL_CELLS_MAX_COUNT = "horizontalCellsCount";
    public static final String K_VERTICAL_CELLS_MAX_COUNT = "verticalCellsCount";
    public static final String K_CELLS = "cells";
    public static final String K_TIMESTAMP = "ts";
    public static final String K_CELLS_CONTENT = "cellsContent";

    /**
     * Column count and row count; mCells is indexed [row][column] within these bounds.
     */
    protected int mMaxHorizontalCellCount, mMaxVerticalCellCount;
    protected CROSSWORD_TYPE mCrosswordType;
    protected Cell[][] mCells;
    /**
     * When true, hit testing shifts x left by one scaled page width before comparing.
     */
    private boolean isOnPage2 = false;

    /**
     * Width is taken from the first row and height from the row count, and a single row makes the
     * type SOLUTION_WORD. Neighbour lookups index other rows by x, so rows of unequal length can
     * throw ArrayIndexOutOfBoundsException, and an empty array fails at cells[0].
     */
    public Crossword(int pageWidth, int pageHeight, Cell[][] cells){
        super(TYPE.CROSSWORD);
        mMaxHorizontalCellCount = cells[0].length;
        mMaxVerticalCellCount = cells.length;
        mCrosswordType = mMaxVerticalCellCount == 1 ? CROSSWORD_TYPE.SOLUTION_WORD : CROSSWORD_TYPE.GENERIC;

        mCells = cells;

        // Minimums start at the page size and maximums at 0, so the box shrinks to fit the cells;
        // with no cells it stays inverted. Example: cells spanning left 50 to 300 and top 80 to
        // 200 give the box (50, 80, 300, 200).
        int maxX = 0, maxY = 0, minX = pageWidth, minY = pageHeight;
        // compute the bounds of all cells and link neighbouring cells
        for(int y = 0; y < cells.length; y++){
            for (int x = 0; x < cells[y].length; x++){
                Cell currCell = cells[y][x];
                if(currCell != null) {
                    currCell.mParent = this;
                    if(currCell.left() < minX)
                        minX = currCell.left();
                    if(currCell.top() < minY)
                        minY = currCell.top();
                    if(currCell.right() > maxX)
                        maxX = currCell.right();
                    if(currCell.bottom() > maxY)
                        maxY = currCell.bottom();

                    // Links can point to null slots, which the editable checks treat like no
                    // neighbour.
                    if (y > 0) {
                        currCell.mCellUp = mCells[y - 1][x];
                    }
                    if (y < mMaxVerticalCellCount - 1) {
                        currCell.mCellDown = mCells[y + 1][x];
                    }
                    if (x > 0) {
                        currCell.mCellLeft = mCells[y][x - 1];
                    }
                    if (x < mMaxHorizontalCellCount - 1) {
                        currCell.mCellRight = mCells[y][x + 1];
                    }
                }
            }
        }
        // Hands the page size and the cell bounding box to the superclass.
        setupPageAndRect(pageWidth, pageHeight, minX, minY, maxX, maxY);
    }

    /**
     * The superclass parses the common part first; then the counts size the array and each empty
     * cell object leaves its slot null, mirroring genClassSpecificJsonData. Fewer rows or entries
     * than the counts declare throw JSONException.
     */
    public Crossword(JSONObject json) throws JSONException {
        super(json);
        JSONObject classSpecificData = getClassSpecificJsonData(json);
        mCrosswordType = typeCrosswordFromStr(classSpecificData.getString("type"));
        mMaxVerticalCellCount = classSpecificData.getInt(K_VERTICAL_CELLS_MAX_COUNT);
        mMaxHorizontalCellCount = classSpecificData.getInt(K_HORIZONTAL_CELLS_MAX_COUNT);

        JSONArray jCells = classSpecificData.getJSONArray(K_CELLS);
        mCells = new Cell[mMaxVerticalCellCount][mMaxHorizontalCellCount];

        for(int y = 0; y < mMaxVerticalCellCount; y++){
            JSONArray jCellsRow = jCells.getJSONArray(y);
            for(int x = 0; x < mMaxHorizontalCellCount; x++){
                JSONObject jCell = jCellsRow.getJSONObject(x);
                if( jCell.length() > 0){
                    Cell currCell = new Cell(jCell, x, y);
                    currCell.mParent = this;
                    mCells[y][x] = currCell;
                }
            }
        }
        // Linking runs only after all cells exist, since right and down neighbours are created
        // later in the loop above.
        setupCellsConnections();
    }

    /**
     * Same neighbour linking as the grid constructor, without the bounds computation.
     */
    private void setupCellsConnections() {
        for(int y = 0; y < mMaxVerticalCellCount; y++){
            for (int x = 0; x < mMaxHorizontalCellCount; x++){
                Cell currCell = mCells[y][x];
                if(currCell != null) {
                    if (y > 0) {
                        currCell.mCellUp = mCells[y - 1][x];
                    }
                    if (y < mMaxVerticalCellCount - 1) {
                        currCell.mCellDown = mCells[y + 1][x];
                    }
                    if (x > 0) {
                        currCell.mCellLeft = mCells[y][x - 1];
                    }
                    if (x < mMaxHorizontalCellCount - 1) {
                        currCell.mCellRight = mCells[y][x + 1];
                    }
                }
            }
        }

    }

    /**
     * Only "n" and "e" map to real types; any other string, null included, gives INVALID because
     * equals is called on the literal.
     */
    public static CELL_TYPE cellTypeFromStr(String type){
        if("n".equals(type))
            return CELL_TYPE.NON_EDITABLE;
        else if("e".equals(type))
            return CELL_TYPE.EDITABLE;
        else
            return CELL_TYPE.INVALID;
    }

    /**
     * Calls equals on the argument, so null throws NullPointerException; unknown names give
     * INVALID.
     */
    public static CROSSWORD_TYPE typeCrosswordFromStr(String type){
        if(type.equals(GENERIC))
            return CROSSWORD_TYPE.GENERIC;
        else if(type.equals(SOLUTION_WORD))
            return CROSSWORD_TYPE.SOLUTION_WORD;
        else if(type.equals(SUDOKU))
            return CROSSWORD_TYPE.SUDOKU;
        else
            return CROSSWORD_TYPE.INVALID;
    }

    /**
     * Inverse of cellTypeFromStr for the two real types.
     */
    public static String cellTypeToStr(CELL_TYPE cellType){
        switch (cellType){
            case NON_EDITABLE: return "n";
            case EDITABLE: return "e";
            default: return "";
        }

    }

    public static String typeToStr(CROSSWORD_TYPE type){
        switch (type){
            case GENERIC: return GENERIC;
            case SOLUTION_WORD: return SOLUTION_WORD;
            case SUDOKU: return SUDOKU;
            default: return INVALID;
        }
    }

    /**
     * Scans row by row for the cell whose scaled rectangle contains the point, bounds inclusive,
     * so a point on a shared edge hits the cell met first; null when nothing contains it.
     */
    public Cell cellAtScaledCoords(float scaledX, float scaledY){

        // shift x into the second page's coordinates
        if(isOnPage2)
            scaledX -= scaledPageWidth();

        for(int y = 0; y < mMaxVerticalCellCount; y++){
            for (int x = 0; x < mMaxHorizontalCellCount; x++) {
                Cell currCell = mCells[y][x];
                if (currCell != null) {
                    // A point more than one cell height above or below this cell skips the rest of
                    // the row; break leaves only the inner loop, so the next row is still scanned.
                    // Example: rows 40 high at scaled tops 0 and 40 with y=130 give bands -40 to
                    // 80 and 0 to 120, so both rows are skipped at their first cell.
                    if (scaledY < currCell.scaledTop() - currCell.scaledHeight() || scaledY > currCell.scaledBottom() + currCell.scaledHeight())
                        break;
                    if (scaledY >= currCell.scaledTop() && scaledY <= currCell.scaledBottom() &&
                            scaledX >= currCell.scaledLeft() && scaledX <= currCell.scaledRight())
                        return currCell;
                }
            }
        }

        return null;
    }
    /**
     * Writes type, counts and a row-major array of cell objects, using an empty object for each
     * null slot so the JSON constructor restores the same positions.
     */
    @Override
    protected JSONObject genClassSpecificJsonData() throws JSONException {
       JSONObject jsonData = new JSONObject();
       jsonData.put("type", mCrosswordType);
       jsonData.put(K_HORIZONTAL_CELLS_MAX_COUNT, mMaxHorizontalCellCount);
       jsonData.put(K_VERTICAL_CELLS_MAX_COUNT, mMaxVerticalCellCount);

       JSONArray cellsArr = new JSONArray();
       for(int y = 0; y < mCells.length; y++){
           JSONArray cellsRow = new JSONArray();
           for(int x = 0; x < mCells[y].length; x++){
                Cell cell = mCells[y][x];
                if(cell != null)
                    cellsRow.put(cell.toJson());
                else
                    cellsRow.put(new JSONObject());
           }
           cellsArr.put(cellsRow);
       }

       jsonData.put(K_CELLS, cellsArr);
       return jsonData;
    }

    /**
     * Bounds are shifted right by 5, so coordinates within the same 32-unit block hash alike: left
     * 100 and left 127 both give 3.
     */
    @Override
    public String genHashString(){
        // io_<type>_<h_cells_count>_<v_cells_count>_<x1>_<y1>_<x2>_<y2>_<crc32>
        StringBuilder sb = new StringBuilder();
        sb.append("io")
                .append('_').append(InteractiveObject.typeToStr(getType()))
                .append('_').append(mMaxHorizontalCellCount)
                .append('_').append(mMaxVerticalCellCount)
                .append('_').append(left() >> 5)
                .append('_').append(top() >> 5)
                .append('_').append(right() >> 5)
                .append('_').append(bottom() >> 5);

        // Generate CRC32
        CRC32 cellsStringsCrc32 = new CRC32();
        // Each cell sets bit 0 when EDITABLE and then shifts left, so its flag sits at bit 1 after
        // its own step. Every eight cells the value goes to CRC32.update(int), which uses only the
        // low eight bits; builtByte itself is never reset.
        int builtByteAdded = 0;
        int builtByte = 0;
        for(int y = 0; y < mCells.length; y++){
            for(int x = 0; x < mCells[y].length; x++){
                if(builtByteAdded == 8){
                    cellsStringsCrc32.update(builtByte);
                    builtByteAdded = 0;
                }
                Cell currCell = mCells[y][x];
                if(currCell != null && currCell.getType() == CELL_TYPE.EDITABLE)
                    builtByte |= 1;
                builtByte = builtByte << 1;
                builtByteAdded++;
            }
        }

        // update crc for remaining cells
        if(builtByteAdded > 0){
            // The count is reset only when the next cell arrives, so this final update runs for
            // any non-empty grid, including one whose cell count is a multiple of eight.
            cellsStringsCrc32.update(builtByte);
        }


        // Hex without leading zeros.
        final String c = Long.toHexString(cellsStringsCrc32.getValue());
        sb.append('_').append(c);
        return sb.toString();


    }

    public Cell[][] getCells() {
        return mCells;
    }
    public CROSSWORD_TYPE getCrosswordType() {
        return mCrosswordType;
    }

    public boolean isOnPage2() {
        return isOnPage2;
    }
    /**
     * Only cellAtScaledCoords reads this flag.
     */
    public void setIsOnPage2(boolean page2){
        isOnPage2 = page2;
    }

    /**
     * Reads "cellsContent" in the grid layout written by stateToJson; null json returns true
     * without changes. Each non-null cell gets its "c" value or null. Any exception stops the
     * loop, is printed, and returns false, leaving cells already updated with their new content.
     */
    @Override
    public boolean stateFromJson(JSONObject json) {
        if(json == null)
            return true;

        try {
            JSONArray jCells = json.getJSONArray(K_CELLS_CONTENT);
            for (int y = 0; y < mCells.length; y++) {
                JSONArray jCellsRow = jCells.getJSONArray(y);
                for (int x = 0; x < mCells[y].length; x++) {
                    if (mCells[y][x] != null) {
                        JSONObject jCellContent = jCellsRow.getJSONObject(x);
                        String content = jCellContent.optString("c", null);
                        mCells[y][x].setContent(content);
                    }
                }
            }
            return true;
        }catch (Throwable throwable){
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Row-major grid of objects carrying "c" only for filled cells and empty objects elsewhere,
     * plus "ts" as whole seconds since the Unix epoch.
     */
    @Override
    public JSONObject stateToJson() throws JSONException {
        JSONObject jsonState = new JSONObject();
        jsonState.put(K_TIMESTAMP, System.currentTimeMillis() / 1000);

        JSONArray jCellsContent = new JSONArray();
        for (int y = 0; y < mCells.length; y++) {
            JSONArray jCellContentRow = new JSONArray();
            for (int x = 0; x < mCells[y].length; x++) {
                Cell cell = mCells[y][x];
                JSONObject jCellContent = new JSONObject();
                String cellContent = cell == null ? null : cell.getContent();
                if(cellContent != null)
                    jCellContent.put("c", cellContent);
                jCellContentRow.put(jCellContent);
            }
            jCellsContent.put(jCellContentRow);
        }
        jsonState.put(K_CELLS_CONTENT, jCellsContent);


        return jsonState;
    }
}
