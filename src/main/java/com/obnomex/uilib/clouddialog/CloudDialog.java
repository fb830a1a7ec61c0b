/*
 * Shows a Dialog that hosts a stack of views in a NavigationViewContainer and sits next to an
 * anchor view, with an arrow background chosen from the anchor's Gravity flags. The constructor
 * runs the overridable initInternalLayout, which reads anchor and the fixed sizes, and then pushes
 * the root controller. showFromAnchor turns the anchor's location, the visible display frame and
 * an arrow offset into window gravity and x/y offsets, then shows the dialog. Back pops to the
 * root while more than one controller is stacked.
 */
package com.obnomex.uilib.clouddialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class CloudDialog extends Dialog {

	public interface OnActionFinishedListener {
		public void onCloudActionFinished();
	}

	/**
	 * Found in the inflated layout only after initInternalLayout has run.
	 */
	protected NavigationViewContainer viewFlipper;
	/**
	 * Gravity bit flags, used both as window gravity and to pick the arrow drawable.
	 */
	protected int anchor;
	/**
	 * Tag of the anchor view from the latest showFromAnchor call; null before the first one.
	 */
	protected Object anchorTag;
	/**
	 * -1 in either fixed size means no fixed size is applied.
	 */
	protected int fixedContentHeight = -1;
	protected int fixedContentWidth = -1;

	public CloudDialog(Context context, ViewContainter rootViewController,
			int anchor) {
		this(context, rootViewController, anchor, -1);
	}

	public void showFromAnchor(View anchorView, Object relatedToWindow) {
		this.showFromAnchor(anchorView, relatedToWindow, -1);
	}

	public CloudDialog(Context context, ViewContainter rootViewController,
			int anchor, int fixedHeight) {
		this(context, rootViewController, anchor, fixedHeight, -1);

	}

	@SuppressLint("NewApi")
	public void showFromAnchor(View anchorView, Object relatedToWindow,
			int offsetHeightArrow) {

		this.anchorTag = anchorView.getTag();
		int yOffset = 0;

		int[] anchorLocWindow = new int[2];
		anchorView.getLocationInWindow(anchorLocWindow);

		// When the anchor sits inside another Dialog, its window-relative location is moved by
		// that dialog's decor view screen position.
		if (relatedToWindow instanceof Dialog) {
			Dialog d = (Dialog) relatedToWindow;

			d.onWindowAttributesChanged(d.getWindow().getAttributes());

			View decor = d.getWindow().getDecorView();

			if (decor != null) {
				// shift the anchor location by the related dialog's position on screen
				int[] decorViewLoc = new int[] { 0, 0 };
				decor.getLocationOnScreen(decorViewLoc);
				anchorLocWindow[0] += decorViewLoc[0];
				anchorLocWindow[1] += decorViewLoc[1];

			}
		}
		int[] anchorLoc = anchorLocWindow;

		Rect rVisibleWindow = new Rect();

		// get visible area of the display
		anchorView.getWindowVisibleDisplayFrame(rVisibleWindow);
		int remainingWindowWidth = rVisibleWindow.width();
		int remainingWindowHeight = rVisibleWindow.height();

		// Right and bottom edges of the visible frame; the offsets below are clamped against them.
		int windowLimitX = rVisibleWindow.left + remainingWindowWidth;
		int windowLimitY = rVisibleWindow.top + remainingWindowHeight;

		// place dialog relative to its anchor, corrected by the arrow offset

		this.getWindow().setGravity(anchor);

		// With gravity set, x and y act as offsets from the edge or centre that the gravity names.
		WindowManager.LayoutParams lpDialog = this.getWindow().getAttributes();

		if (offsetHeightArrow == -1) {
			// get arrow offset dimen...
			offsetHeightArrow = (int) this.getContext().getResources()
					.getDimension(R.dimen.cloud_dialog_arrow_offset_y);
		}
		// use y-Offset for correcting arrow top / arrow bot
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
			// Bottom gravity: distance from the bottom edge up to the anchor's top, plus the arrow
			// offset. Example: limit 1920, anchor top 1500, offset 20 gives y = 440, clamped to
			// [0, limit].
			lpDialog.y = windowLimitY - anchorLoc[1]
					+ offsetHeightArrow;
			if (lpDialog.y < 0) {
				lpDialog.y = 0;
			} else if (lpDialog.y > windowLimitY) {
				lpDialog.y = windowLimitY;
			}

		} else if ((anchor & Gravity.TOP) == Gravity.TOP) {
			// Top gravity: the anchor's bottom edge minus the arrow offset. Example: anchor top
			// 300, height 100, offset 20 gives y = 380.
			lpDialog.y = anchorLoc[1] + anchorView.getHeight()
					- offsetHeightArrow;
			if (lpDialog.y < 0) {
				lpDialog.y = 0;
			} else if (lpDialog.y > windowLimitY) {
				lpDialog.y = windowLimitY;
			}

		} else {
			// Neither top nor bottom: y is measured from the vertical centre, and a fixed height
			// narrows the range. Example: limit 1920, anchor y 400, height 600 gives 400−960−300 =
			// −860, clamped up to −660.
			if(fixedContentHeight>0) {
				yOffset = fixedContentHeight;
			}
			lpDialog.y = anchorLoc[1] - windowLimitY / 2 - yOffset / 2;
			if (lpDialog.y < -windowLimitY / 2 + yOffset / 2) {
				lpDialog.y = -windowLimitY / 2 + yOffset / 2;
			} else if (lpDialog.y > windowLimitY / 2 - yOffset / 2) {
				lpDialog.y = windowLimitY / 2 - yOffset / 2;
			}
		}

		if ((anchor & Gravity.RIGHT) == Gravity.RIGHT) {
			// Right gravity: distance from the right edge to the anchor's horizontal centre, minus
			// the arrow's x offset.
			lpDialog.x = windowLimitX - anchorLoc[0] - anchorView.getWidth()
					/ 2
					- (int) this.getContext().getResources()
							.getDimension(R.dimen.cloud_dialog_arrow_offset_x);
			if (lpDialog.x < 0) {
				lpDialog.x = 0;
			} else if (lpDialog.x > windowLimitX) {
				lpDialog.x = windowLimitX;
			}

		} else if ((anchor & Gravity.LEFT) == Gravity.LEFT) {
			lpDialog.x = anchorLoc[0];
			if (lpDialog.x < 0) {
				lpDialog.x = 0;
			} else if (lpDialog.x > windowLimitX) {
				lpDialog.x = windowLimitX;
			}
		} else {
			// Centred: offset of the anchor's centre from the window's centre, clamped to
			// ±(limit/2 − anchor width/2).
			lpDialog.x = anchorLoc[0] - windowLimitX / 2
					+ anchorView.getWidth() / 2;
			if (lpDialog.x < -windowLimitX / 2 + anchorView.getWidth()
					/ 2) {
				lpDialog.x = -windowLimitX / 2 + anchorView.getWidth()
						/ 2;
			} else if (lpDialog.x > windowLimitX / 2
					- anchorView.getWidth() / 2) {
				lpDialog.x = windowLimitX / 2 - anchorView.getWidth()
						/ 2;
			}
		}

		this.getWindow().setAttributes(lpDialog);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.show();
	}

	public Object getAnchorTag() {
		return anchorTag;
	}

	public CloudDialog(Context context, ViewContainter rootViewController,
			int anchor, int fixedHeight, int fixedWidth) {
		super(context, R.style.PopupWindowTheme);

		this.fixedContentHeight = fixedHeight;
		this.fixedContentWidth = fixedWidth;

		anchorTag = null;
		this.anchor = anchor;

		// Must follow the field assignments above, since the layout reads anchor and the fixed
		// sizes; subclasses override it.
		initInternalLayout();

		this.viewFlipper = (NavigationViewContainer) findViewById(R.id.CloudDialog_ViewFlipper);
		viewFlipper.pushViewController(rootViewController, false);
	}

	/**
	 * Bottom-right, top-right and top get their own arrow backgrounds; every other anchor, centre
	 * included, gets the bottom arrow.
	 */
	protected void initInternalLayout() {
		this.setContentView(R.layout.cloud_dialog);
		FrameLayout fLLayout = (FrameLayout) this
				.findViewById(R.id.CloudDialog_ContentLayout);

		// set arrow
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM
				&& (anchor & Gravity.RIGHT) == Gravity.RIGHT) {
			fLLayout.setBackgroundResource(R.drawable.popover_arrow_bottom_right);
		} else if ((anchor & Gravity.TOP) == Gravity.TOP) {
			if ((anchor & Gravity.RIGHT) == Gravity.RIGHT) {
				fLLayout.setBackgroundResource(R.drawable.popover_arrow_top_right);
			} else
				fLLayout.setBackgroundResource(R.drawable.popover_arrow_top);
		} else {
			fLLayout.setBackgroundResource(R.drawable.popover_arrow_bottom);
		}

		// A fixed height sets the main layout's height and pins the content frame to the parent's
		// top for top anchors, otherwise to its bottom.
		if (fixedContentHeight != -1) {
			ViewGroup.LayoutParams lp = this.findViewById(R.id.CloudDialog_MainLayout)
					.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.height = fixedContentHeight;
			this.findViewById(R.id.CloudDialog_MainLayout).setLayoutParams(lp);

			RelativeLayout.LayoutParams lpCloudLayout;
			RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) fLLayout
					.getLayoutParams();
			if (relLayoutParams == null) {
				lpCloudLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				lpCloudLayout = relLayoutParams;
			}
			lpCloudLayout.addRule(((anchor & Gravity.TOP) == Gravity.TOP) ? RelativeLayout.ALIGN_PARENT_TOP
					: RelativeLayout.ALIGN_PARENT_BOTTOM);

			fLLayout.setLayoutParams(lpCloudLayout);
		}
	}

	@Override
	public void onBackPressed() {
		// With more than one stacked controller, back returns to the root in one step instead of
		// closing the dialog.
		if (this.viewFlipper.getViewControllers().size() > 1) {
			this.viewFlipper.popToRootViewController(true);
		} else
			super.onBackPressed();
	}

}
