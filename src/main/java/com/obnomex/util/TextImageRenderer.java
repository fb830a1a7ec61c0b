package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.App;

/**
 * Renders a text into a bitmap through a layout: the layout is inflated once, the text is put
 * into its first TextView, and the view is measured at the set width and drawn.
 */
public class TextImageRenderer {

	private final View mView;
	private final TextView mTextView;
	private int mWidth;

	public static class Builder {
		private final int mLayoutId;

		Builder(int layoutId) {
			mLayoutId = layoutId;
		}

		public TextImageRenderer create() {
			View v = LayoutInflater.from(App.get().getApplicationContext()).inflate(mLayoutId, null, false);
			return new TextImageRenderer(v);
		}
	}

	public static Builder withLayout(int layoutId) {
		return new Builder(layoutId);
	}

	TextImageRenderer(View view) {
		mView = view;
		mTextView = findTextView(view);
		mWidth = view.getResources().getDisplayMetrics().widthPixels;
	}

	/** Width in pixels of the bitmaps created next. */
	public void setWidth(int width) {
		mWidth = width;
	}

	/** The text (simple HTML allowed) drawn through the layout at the set width; height as needed. */
	public Bitmap createBitmapWithText(String text) {
		if (mTextView != null) mTextView.setText(Html.fromHtml(text));
		int width = Math.max(1, mWidth);
		mView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = Math.max(1, mView.getMeasuredHeight());
		mView.layout(0, 0, width, height);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(b));
		return b;
	}

	private static TextView findTextView(View v) {
		if (v instanceof TextView) return (TextView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView tv = findTextView(g.getChildAt(i));
				if (tv != null) return tv;
			}
		}
		return null;
	}
}
