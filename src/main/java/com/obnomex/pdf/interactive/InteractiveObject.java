package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounds and page size are in unscaled page pixels; the scaled copies are only valid after
 * setupScale.
 */
public abstract class InteractiveObject {

	public static enum TYPE
	{
		BOX,
		CROSSWORD
	}
	
	// Keys
	public static final String K_PAGE = "page";
	public static final String K_TYPE = "type";
	public static final String K_HASH = "hash";
	public static final String K_BOUNDS = "b";
	public static final String K_WIDTH= "w";
	public static final String K_HEIGHT= "h";
	public static final String K_X1 = "x1";
	public static final String K_Y1 = "y1";
	public static final String K_X2 = "x2";
	public static final String K_Y2 = "y2";
	public static final String K_DATA = "specData";
	public static final String K_CONTENT = "c";
	
	// Types
	public static final String TYPE_BOX = "BOX";
	public static final String TYPE_CROSSWORD = "CROSSWORD";

	
	protected TYPE mType;
	
	protected int mLeft, mTop, mRight, mBottom;
	
	protected int mPageWidth, mPageHeight;
	
	protected String mHashString;
	
	protected double mScaleX = 1.0, mScaleY = 1.0;
	
	protected int mScaledPageWidth, mScaledPageHeight, mScaledLeft, mScaledTop, mScaledRight, mScaledBottom;
	
	/**
	 * The object that can be attached to this interactive object.
	 */
	protected Object mOwner;
	
	protected boolean mActivated = false;

	/**
	 * Constructs invalid interactive object. This is only possible if the type is correctly defined and values get set later. 
	 * @param type
	 */
	public InteractiveObject(TYPE type) {
		mType = type;
	}
	
	public InteractiveObject(TYPE type, int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
		mType = type;
		this.setupPageAndRect(pageWidth, pageHeight, left, top, right, bottom);
	}
	
	public void activate() {
		mActivated = true;
	}
	
	public int bottom() {
		return mBottom;
	}

	
	public void deactivate() {
		mActivated = false;
	}

	/**
	 * Inclusive on all four edges. Before setupScale every scaled value is zero, so only (0,0)
	 * matches.
	 */
	public boolean containsScaledCoords(float x, float y) {
		if ((y>=scaledTop())&&(y<=scaledBottom())&&(x>=scaledLeft())&&(x<=scaledRight()))
			return true;
		return false;
	}
	
	/**
	 * Shifts x left by one scaled page width before testing, e.g. page width 300 and x 350 test as
	 * x 50.
	 */
	public boolean containsScaledCoords(float x, float y, boolean isRTL) {
		if (isRTL)
			x = x - mScaledPageWidth;
		return containsScaledCoords(x, y);
	}
	
	abstract protected JSONObject genClassSpecificJsonData() throws JSONException;
	
	abstract public String genHashString();
	
	protected final JSONObject getClassSpecificJsonData(JSONObject interactrveObjectJSON) {
		return interactrveObjectJSON.optJSONObject(K_DATA);
	}
	
	/**
	 * Cached on first call; bounds changed later by setupPageAndRect do not refresh it.
	 */
	public String getHashString() {
		if (mHashString == null)
			mHashString = this.genHashString();
		return mHashString;
	}

	public Object getOwner() {
		return mOwner;
	}
	
	/*
	 * Geometric information about the interactive object.  
	 * All pixel positions are referring to the original pdf-pixel size for scale 1 of the pdf document
	 */
	
	public TYPE getType() {
		return mType;
	}
	
	public int height() {
		return mBottom - mTop;
	}

	public boolean isActivated() {
		return mActivated;
	}
	
	public int left() {
		return mLeft;
	}
	
	public int pageHeight() {
		return mPageHeight;
	}
	
	public int pageWidth() {
		return mPageWidth;
	}
	
	public int right() {
		return mRight;
	}

	/*
	 * Scaled information. These values are set after calling @see setupScale
	 */
	public int scaledBottom() {
		return mScaledBottom;
	}
	
	/**
	 * The shift halves with floor rounding, e.g. edges 10 and 15 give 12.
	 */
	public int scaledCenterX() {
		return (scaledLeft()+scaledRight()) >> 1;
	}
	
	public int scaledCenterY() {
		return (scaledTop()+scaledBottom()) >> 1;
	}

	public int scaledHeight() {
		return mScaledBottom - mScaledTop;
	}

	public int scaledLeft() {
		return mScaledLeft;
	}
	
	public int scaledPageHeight() {
		return mScaledPageHeight;
	}
	
	public int scaledPageWidth() {
		return mScaledPageWidth;
	}
	
	public int scaledRight() {
		return mScaledRight;
	}
	
	public int scaledTop() {
		return mScaledTop;
	}
	
	public int scaledWidth() {
		return mScaledRight - mScaledLeft;
	}

	public void setOwner(Object owner) {
		this.mOwner = owner;
	}
	
	/**
	 * Fields are assigned before the check, so on IllegalArgumentException the object keeps the
	 * rejected values. Zero-size rects (left == right) pass.
	 */
	protected void setupPageAndRect(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		if ((left > right) || (top > bottom) || (pageHeight < 1) || (pageWidth < 1))
			throw new IllegalArgumentException();
	}
	
	/**
	 * Sets up scale information. Must be called to initialize general scale information.
	 * @param viewWidth
	 * @param viewHeight
	 */
	public void setupScale(int viewWidth, int viewHeight) {
		// Each edge is rounded on its own, e.g. page 600 to view 300 gives scale 0.5, left 101
		// becomes 51 and right 200 becomes 100, so scaledWidth is 49, not 49.5 rounded.
		mScaleX = (double) viewWidth / (double) mPageWidth;
		mScaleY = (double) viewHeight / (double) mPageHeight;
		mScaledLeft = (int) Math.round(mScaleX*(double)mLeft);
		mScaledTop = (int) Math.round(mScaleY*(double)mTop);
		mScaledRight = (int) Math.round(mScaleX*(double)mRight);
		mScaledBottom = (int) Math.round(mScaleY*(double)mBottom);
		mScaledPageWidth = (int) Math.round(mScaleX*(double)mPageWidth);
		mScaledPageHeight = (int) Math.round(mScaleY*(double)mPageHeight);
	}
	
	/**
	 * Updates this object from json. 
	 * @param json
	 * @return true if this object has changed, false otherwise 
	 */
	public boolean stateFromJson(JSONObject json) {
		return true;
	}
	
	/**
	 * Saves whatever state this object holds
	 * @return json holding this object's state
	 * @throws JSONException 
	 */
	public JSONObject stateToJson() throws JSONException {
		return null;
	}
	
	/**
	 * Returns null on any failure. Bounds go out as [left, top, right, bottom], the order the JSON
	 * constructor reads them.
	 */
	public final JSONObject toJson() {
		try {
			JSONObject res = new JSONObject();
			res.put(K_TYPE, typeToStr(mType));
			JSONObject page = new JSONObject();
				page.put(K_WIDTH, mPageWidth);
				page.put(K_HEIGHT, mPageHeight);
				res.put(K_PAGE, page);
			JSONArray bounds = new JSONArray();
				bounds.put(mLeft);
				bounds.put(mTop);
				bounds.put(mRight);
				bounds.put(mBottom);
				res.put(K_BOUNDS, bounds);
			res.put(K_HASH, this.genHashString());
			JSONObject specData = this.genClassSpecificJsonData();
			if (specData != null)
				res.put(K_DATA, specData);
			return res;
		} catch (Throwable t) {
			return null;
		}
	}
	
	public int top() {
		return mTop;
	}
	
	public int width() {
		return mRight - mLeft;
	}
	
	/**
	 * Any name other than "CROSSWORD" maps to BOX; name must not be null.
	 */
	public static TYPE typeFromStr(String name) {
		if (name.equals(InteractiveObject.TYPE_CROSSWORD))
			return TYPE.CROSSWORD;
		return TYPE.BOX;
	}
	
	/**
	 * @param type
	 * @return string representation of the given InteractiveObject.TYPE
	 */
	public static String typeToStr(TYPE type) {
		switch (type) {
			case CROSSWORD:
				return InteractiveObject.TYPE_CROSSWORD;
			default:
				return InteractiveObject.TYPE_BOX;
		}
	}
	
	/**
	 * Constructs an interactive object from json, reading its type, page size and bounds.
	 * @param json
	 * @throws JSONException 
	 */
	public InteractiveObject(JSONObject json) throws JSONException {
		JSONObject page = json.getJSONObject(K_PAGE);
		mType = InteractiveObject.typeFromStr(json.getString(K_TYPE));
		mPageWidth = page.getInt(K_WIDTH);
		mPageHeight = page.getInt(K_HEIGHT);
		JSONArray bounds = json.getJSONArray(K_BOUNDS);
		mLeft = bounds.getInt(0);
		mTop = bounds.getInt(1);
		mRight= bounds.getInt(2);
		mBottom = bounds.getInt(3);
	}
	
}
