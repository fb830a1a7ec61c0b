package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stack of screens (ViewContainter) shown one at a time: push slides a screen in from the
 * right, pop slides it out again and shows the one below.
 */
public class NavigationViewContainer extends ViewAnimator {

	private static final long ANIMATION_MILLIS = 250;

	private final ArrayList<ViewContainter> mViewControllers = new ArrayList<>();

	public NavigationViewContainer(Context context) {
		super(context);
	}

	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The stack from bottom (root) to top. */
	public List<ViewContainter> getViewControllers() {
		return Collections.unmodifiableList(mViewControllers);
	}

	public void pushViewController(ViewContainter controller, boolean animated) {
		ViewContainter previous = top();
		controller.setNavigationController(this);
		if (previous != null) previous.viewWillDisappear();
		controller.viewWillAppear();

		View v = controller.getMainView();
		if (v.getParent() == this) removeView(v);
		mViewControllers.add(controller);
		setAnimations(animated, true);
		addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setDisplayedChild(getChildCount() - 1);

		controller.viewDidAppear();
	}

	/** Removes the top screen; the root screen stays. */
	public void popViewController(boolean animated) {
		if (mViewControllers.size() < 2) return;
		ViewContainter top = mViewControllers.remove(mViewControllers.size() - 1);
		ViewContainter below = top();

		top.viewWillDisappear();
		below.viewWillAppear();
		setAnimations(animated, false);
		setDisplayedChild(indexOfChild(below.getMainView()));
		removeView(top.getMainView());
		below.viewDidAppear();
	}

	/** Pops every screen above the root; only the last step is animated. */
	public void popToRootViewController(boolean animated) {
		while (mViewControllers.size() > 2) {
			popViewController(false);
		}
		popViewController(animated);
	}

	/** Pops the top screen if there is one above the root; returns whether it did. */
	public boolean onBackPressed() {
		if (mViewControllers.size() > 1) {
			popViewController(true);
			return true;
		}
		return false;
	}

	private ViewContainter top() {
		return mViewControllers.isEmpty() ? null : mViewControllers.get(mViewControllers.size() - 1);
	}

	private void setAnimations(boolean animated, boolean push) {
		if (!animated) {
			setInAnimation(null);
			setOutAnimation(null);
			return;
		}
		// push: the new screen comes from the right, the old one leaves to the left; pop reverses it
		setInAnimation(slide(push ? 1f : -1f, 0f));
		setOutAnimation(slide(0f, push ? -1f : 1f));
	}

	private static Animation slide(float fromX, float toX) {
		TranslateAnimation a = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		a.setDuration(ANIMATION_MILLIS);
		return a;
	}
}
