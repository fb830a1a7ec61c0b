/*
 * Makes a ViewPager page vertically. Touch coordinates are mapped into the horizontal frame the
 * base class expects before they reach it. Each page is drawn through FadeSlideTransformer, which
 * cancels the horizontal slide and moves the page vertically instead. init, run from both
 * constructors, installs that transformer and turns off overscroll effects.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

	private int interceptedMoveEvents = 0;
	
	private class FadeSlideTransformer implements PageTransformer {

		@Override
		public void transformPage(View page, float position) {
			// position is the page's offset from the current page in page sizes; anything outside
			// [-1, 1] is hidden, and the negated test also hides a NaN position.
			if (position < -1 || !(position <= 1)) {
				// This page is off-screen.
				page.setAlpha(0);
			} else {
				page.setAlpha(1);

				// Counteract the default slide transition
				page.setTranslationX(page.getWidth() * -position);

				// set Y position to swipe in from bottom
				page.setTranslationY(position * page.getHeight());
			}
		}

	}

	public VerticalViewPager(Context context) {
		super(context);
		init();
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private boolean forcedIntercepted(boolean intercepted, MotionEvent ev){
		if(intercepted){
			this.interceptedMoveEvents= 0;
			return intercepted;
		} else {
			if(!intercepted && ev.getAction() ==MotionEvent.ACTION_MOVE){
				interceptedMoveEvents++;
				if(interceptedMoveEvents >2){
					this.interceptedMoveEvents= 0;
					return true;
				} 
			}
		}
		return false;
	}

	private void init() {
		setPageTransformer(true, new FadeSlideTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Swaps the X and Y coordinates of your touch event.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();

		// Example: in a 1080×1920 view a touch at (0, 1920) becomes (1080, 0), so a vertical drag
		// reads as a horizontal one; the mapping is its own inverse.
		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;

		ev.setLocation(newX, newY);

		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The event is changed in place, so the base class decides interception on the swapped
		// coordinates.
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev); // return touch coordinates to original reference frame for
					// any child views
		
		
		
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The event is not swapped back here and stays in swapped coordinates after the call.
		return super.onTouchEvent(swapXY(ev));
	}
}
