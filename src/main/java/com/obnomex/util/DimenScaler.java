/*
 * Rescales pixel dimensions of a view from a reference device size to the current screen. create
 * reads the reference portrait and landscape width and height from an integer array resource,
 * which a view can override, plus bit flags choosing which dimensions scale by screen height and
 * which by screen width. Each value is multiplied by the current screen width or height and
 * divided by the reference one for the current orientation. The setup methods apply this to
 * padding, text size, margins and measure specs, and updateConfiguration swaps in new metrics
 * after a rotation.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.obnomex.p4plib.R;

public class DimenScaler
{
	public static final boolean		DBG							= false;

	public static final String		TAG							= "testDS";

	/**
	 * These bits are combined in the dsScaleBy attributes and passed as flags; ALL sets every bit
	 * in the low 24, so it covers each single flag below.
	 */
	private static final int		NONE						= 0x0;
	private static final int		ALL							= 0xFFFFFF;

	private static final int		WIDTH						= 0x1;
	private static final int		HEIGHT						= 0x2;

	private static final int		PAD_LEFT					= 0x4;
	private static final int		PAD_TOP						= 0x8;
	private static final int		PAD_RIGHT					= 0x10;
	private static final int		PAD_BOTTOM					= 0x20;
	private static final int		MARGIN_LEFT					= 0x40;
	private static final int		MARGIN_TOP					= 0x80;
	private static final int		MARGIN_RIGHT				= 0x100;
	private static final int		MARGIN_BOTTOM				= 0x200;

	private static final int		TEXT_SIZE					= 0x400;

	/**
	 * Left null when no reference device array is found, which makes every scale method return its
	 * input unchanged.
	 */
	protected Configuration			mConfiguration;
	protected DisplayMetrics		mDisplayMetrics;
	/**
	 * Bit sets built from the flags above; when both are zero, as with no attrs, nothing is
	 * scaled.
	 */
	protected int					mScaleByHeightFlags;
	protected int					mScaleByWidthFlags;
	protected int					mSrcDevHeightLand;

	protected int					mSrcDevHeightPort;
	protected int					mSrcDevWidthLand;

	protected int					mSrcDevWidthPort;
	/**
	 * Margins as first read, kept so that repeated measure passes scale from these rather than
	 * from already scaled values.
	 */
	int[]							originalMargins;

	public static DimenScaler create(Context context, View forThisView)
	{
		return create(context, forThisView, null);
	}

	public static DimenScaler create(Context context, View forThisView, AttributeSet attrs)
	{
		DimenScaler result = new DimenScaler();

		int[] valuesFromResources = null;

		Resources res = context.getResources();

		// The app-wide reference array is the default, and an empty array counts as none.
		valuesFromResources = res.getIntArray(R.array.dsSourceDeviceDef);
		if (valuesFromResources.length == 0)
			valuesFromResources = null;

		if (attrs != null)
		{
			TypedArray a = context.getTheme()
					.obtainStyledAttributes(attrs, R.styleable.View, 0, 0);

			// read values from resources
			int resId = a.getResourceId(R.styleable.View_dsSourceDeviceDef, 0);
			if (resId != 0)
			{
				valuesFromResources = res.getIntArray(resId);
				if (valuesFromResources.length == 0)
					valuesFromResources = null;
			}

			// read flags
			if (DBG)
				Log.d(TAG, "DimenScaler read attrs for: " + forThisView);

			// Without an explicit attribute, every dimension scales by width and none by height.
			int defVal = ALL;
			result.mScaleByWidthFlags = a.getInteger(R.styleable.View_dsScaleByWidth, defVal);

			defVal = NONE;
			result.mScaleByHeightFlags = a.getInteger(R.styleable.View_dsScaleByHeight, defVal);

			a.recycle();
		}

		if (valuesFromResources == null)
			return result;

		if (DBG)
			Log.d(TAG, "DimenScaler found source dev definition for: " + forThisView);

		// prepare result
		result.mDisplayMetrics = res.getDisplayMetrics();
		result.mConfiguration = res.getConfiguration();

		// The array must hold at least four ints in this order: portrait width, portrait height,
		// landscape width, landscape height.
		result.mSrcDevWidthPort = valuesFromResources[0];
		result.mSrcDevHeightPort = valuesFromResources[1];
		result.mSrcDevWidthLand = valuesFromResources[2];
		result.mSrcDevHeightLand = valuesFromResources[3];

		if (DBG)
			Log.d(TAG, "DimenScaler created for: " + forThisView + ", DS: " + result);

		return result;
	}

	/**
	 * Any orientation other than landscape uses the portrait reference. For example 100 px on a
	 * screen 1920 px high with a portrait reference of 1280 gives 100 * 1920 / 1280 = 150. Integer
	 * division truncates, so 101 gives 151 rather than 151.5, and the product must fit in an int.
	 */
	public int scaleByHeight(int dimension)
	{
		int result = dimension;

		if (mConfiguration != null && mDisplayMetrics != null)
		{
			int newValue = 0;
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE)
				newValue = dimension * mDisplayMetrics.heightPixels / mSrcDevHeightPort;
			else
				newValue = dimension * mDisplayMetrics.heightPixels / mSrcDevHeightLand;

			result = newValue;
			if (DBG)
				Log.v(TAG, "DimenScaler scaled: " + dimension + ", to: " + result);
		}

		return result;
	}

	/**
	 * Same formula in float, so nothing is truncated; this is the path text size takes.
	 */
	public float scaleByHeightF(float dimension)
	{
		float result = dimension;

		if (mConfiguration != null && mDisplayMetrics != null)
		{
			float newValue = 0;
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE)
				newValue = dimension * mDisplayMetrics.heightPixels / mSrcDevHeightPort;
			else
				newValue = dimension * mDisplayMetrics.heightPixels / mSrcDevHeightLand;

			result = newValue;
			if (DBG)
				Log.v(TAG, "DimenScaler scaled: " + dimension + ", to: " + result);
		}

		return result;
	}

	/**
	 * Width counterpart of scaleByHeight, dividing by the reference width for the orientation; for
	 * example 50 px on a 1080 px wide portrait screen with a reference of 720 gives 75.
	 */
	public int scaleByWidth(int dimension)
	{
		int result = dimension;

		if (mConfiguration != null && mDisplayMetrics != null)
		{
			int newValue = 0;
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE)
				newValue = dimension * mDisplayMetrics.widthPixels / mSrcDevWidthPort;
			else
				newValue = dimension * mDisplayMetrics.widthPixels / mSrcDevWidthLand;

			result = newValue;
			if (DBG)
				Log.v(TAG, "DimenScaler scaled: " + dimension + ", to: " + result);
		}

		return result;
	}

	public float scaleByWidthF(float dimension)
	{
		float result = dimension;

		if (mConfiguration != null && mDisplayMetrics != null)
		{
			float newValue = 0;
			if (mConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE)
				newValue = dimension * mDisplayMetrics.widthPixels / mSrcDevWidthPort;
			else
				newValue = dimension * mDisplayMetrics.widthPixels / mSrcDevWidthLand;

			result = newValue;
			if (DBG)
				Log.v(TAG, "DimenScaler scaled: " + dimension + ", to: " + result);
		}

		return result;
	}

	/**
	 * Height scaling wins when the height flags hold every bit of flags. Otherwise the width flags
	 * are tried, and if neither matches the value is returned as is; a mask of several bits needs
	 * all of them in one set.
	 */
	public int scaleDimensionPx(int valueInPx, int flags)
	{
		if ((mScaleByHeightFlags & flags) == flags)
			return scaleByHeight(valueInPx);
		else if ((mScaleByWidthFlags & flags) == flags)
			return scaleByWidth(valueInPx);
		else
			return valueInPx;
	}

	public float scaleDimensionPxF(float valueInPx, int flags)
	{
		if ((mScaleByHeightFlags & flags) == flags)
			return scaleByHeightF(valueInPx);
		else if ((mScaleByWidthFlags & flags) == flags)
			return scaleByWidthF(valueInPx);
		else
			return valueInPx;
	}

	/**
	 * Only a fixed layout height is scaled: the spec's size is replaced by its scaled value and
	 * the mode is kept, so EXACTLY 100 becomes EXACTLY 150 at a 1.5 ratio. The view must already
	 * have layout params when this runs.
	 */
	public int setupHeightMeasureSpec(View v, int heightMeasureSpec)
	{
		if (v.getLayoutParams().height != LayoutParams.MATCH_PARENT &&
				v.getLayoutParams().height != LayoutParams.WRAP_CONTENT)
		{
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			int value = MeasureSpec.getSize(heightMeasureSpec);

			if (DBG)
				Log.v(TAG, "DimenScaler:setupHeightMeasureSpec for: " + v);

			int scaledValue = scaleDimensionPx(value, HEIGHT);
			if (DBG)
				Log.v(TAG, "DimenScaler:setupHeightMeasureSpec scaledHeight: " + scaledValue);
			if (scaledValue != value)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledValue, mode);
		}

		return heightMeasureSpec;
	}

	/**
	 * Only MarginLayoutParams are touched; other layout params are left as they are.
	 */
	public void setupLayoutParams(View v)
	{
		if (v.getLayoutParams() instanceof MarginLayoutParams)
		{
			final MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();

			if (originalMargins == null)
			{
				originalMargins = new int[4];

				originalMargins[0] = layoutParams.leftMargin;
				originalMargins[1] = layoutParams.topMargin;
				originalMargins[2] = layoutParams.rightMargin;
				originalMargins[3] = layoutParams.bottomMargin;
			}

			layoutParams.setMargins(scaleDimensionPx(originalMargins[0], MARGIN_LEFT),
									scaleDimensionPx(originalMargins[1], MARGIN_TOP),
									scaleDimensionPx(originalMargins[2], MARGIN_RIGHT),
									scaleDimensionPx(originalMargins[3], MARGIN_BOTTOM));
		}
	}

	/**
	 * Scales the view's current padding, so calling it twice compounds the scale.
	 */
	public void setupPaddingScaled(View v)
	{
		int l, t, r, b;
		l = scaleDimensionPx(v.getPaddingLeft(), PAD_LEFT);
		t = scaleDimensionPx(v.getPaddingTop(), PAD_TOP);
		r = scaleDimensionPx(v.getPaddingRight(), PAD_RIGHT);
		b = scaleDimensionPx(v.getPaddingBottom(), PAD_BOTTOM);

		// Relative padding is read as start and end but scaled under the left and right flags.
		if (v.isPaddingRelative())
			v.setPaddingRelative(scaleDimensionPx(v.getPaddingStart(), PAD_LEFT), t,
					scaleDimensionPx(v.getPaddingEnd(), PAD_RIGHT), b);
		else
			v.setPadding(l, t, r, b);
	}

	public void setupTextSizeScaled(TextView v)
	{
		if (DBG)
			Log.v(TAG, "before:setupTextSizeScaled, old: " + v.getTextSize());

		// getTextSize is in pixels, so the result is set back with COMPLEX_UNIT_PX to avoid a
		// second density conversion.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						scaleDimensionPxF(v.getTextSize(), TEXT_SIZE));

		if (DBG)
			Log.v(TAG, "setupTextSizeScaled, new: " + v.getTextSize());
	}

	/**
	 * Width counterpart of setupHeightMeasureSpec, using the WIDTH flag and the layout width.
	 */
	public int setupWidthMeasureSpec(View v, int widthMeasureSpec)
	{
		if (v.getLayoutParams().width != LayoutParams.MATCH_PARENT &&
				v.getLayoutParams().width != LayoutParams.WRAP_CONTENT)
		{
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			int value = MeasureSpec.getSize(widthMeasureSpec);
			if (DBG)
				Log.v(TAG, "DimenScaler:setupWidthMeasureSpec for: " + v);

			int scaledValue = scaleDimensionPx(value, WIDTH);
			if (DBG)
				Log.v(TAG, "DimenScaler:setupWidthMeasureSpec scaledWidth: " + scaledValue);
			if (scaledValue != value)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledValue, mode);
		}

		return widthMeasureSpec;
	}

	@Override
	public String toString()
	{
		return "DimenScaler{" +
				"mSrcDevWidthPort=" + mSrcDevWidthPort +
				", mSrcDevHeightPort=" + mSrcDevHeightPort +
				", mSrcDevWidthLand=" + mSrcDevWidthLand +
				", mSrcDevHeightLand=" + mSrcDevHeightLand +
				", mDisplayMetrics=" + mDisplayMetrics +
				", mConfiguration=" + mConfiguration +
				", mScaleByWidthFlags=" + mScaleByWidthFlags +
				", mScaleByHeightFlags=" + mScaleByHeightFlags +
				'}';
	}

	/**
	 * Takes effect on the next scale call; the reference sizes are not reread.
	 */
	public void updateConfiguration(DisplayMetrics displayMetrics, Configuration configuration)
	{
		mDisplayMetrics = displayMetrics;
		mConfiguration = configuration;

		if (DBG)
			Log.d(TAG, "DimenScaler onConfigurationChange: " + mConfiguration + ", " +
					mDisplayMetrics);
	}
}
