package com.obnomex.uilib;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Locks or unlocks the scrolling (collapsing) of an AppBarLayout: while locked its children do not
 * scroll away and it cannot be dragged. One lock per app bar.
 */
public class AppBarLayoutScrollLock {

	private static final WeakHashMap<AppBarLayout, AppBarLayoutScrollLock> mLocks = new WeakHashMap<>();

	private final WeakReference<AppBarLayout> mAppBar;
	/** The children's scroll flags as set in the layout, restored on unlock. */
	private final int[] mOriginalScrollFlags;
	private boolean mLocked = false;

	/** The lock of the app bar, created on first use. */
	public static synchronized AppBarLayoutScrollLock obtain(AppBarLayout appBar) {
		AppBarLayoutScrollLock lock = mLocks.get(appBar);
		if (lock == null) {
			lock = new AppBarLayoutScrollLock(appBar);
			mLocks.put(appBar, lock);
		}
		return lock;
	}

	private AppBarLayoutScrollLock(AppBarLayout appBar) {
		mAppBar = new WeakReference<>(appBar);
		mOriginalScrollFlags = new int[appBar.getChildCount()];
		for (int i = 0; i < appBar.getChildCount(); i++) {
			ViewGroup.LayoutParams lp = appBar.getChildAt(i).getLayoutParams();
			mOriginalScrollFlags[i] = (lp instanceof AppBarLayout.LayoutParams) ? ((AppBarLayout.LayoutParams) lp).getScrollFlags() : 0;
		}
	}

	/**
	 * @param lock   true: keep the app bar from scrolling away; false: let it scroll again
	 * @param expand also expand the app bar (animated)
	 */
	public void lockScrolling(boolean lock, boolean expand) {
		AppBarLayout appBar = mAppBar.get();
		if (appBar == null) return;
		if (expand) appBar.setExpanded(true, true);
		if (lock == mLocked) return;
		mLocked = lock;

		for (int i = 0; i < appBar.getChildCount() && i < mOriginalScrollFlags.length; i++) {
			View child = appBar.getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof AppBarLayout.LayoutParams) {
				((AppBarLayout.LayoutParams) lp).setScrollFlags(lock ? 0 : mOriginalScrollFlags[i]);
				child.setLayoutParams(lp);
			}
		}

		ViewGroup.LayoutParams barLp = appBar.getLayoutParams();
		if (barLp instanceof CoordinatorLayout.LayoutParams) {
			CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) barLp).getBehavior();
			if (behavior instanceof AppBarLayout.Behavior) {
				((AppBarLayout.Behavior) behavior).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
					@Override
					public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
						return !mLocked;
					}
				});
			}
		}
	}
}
