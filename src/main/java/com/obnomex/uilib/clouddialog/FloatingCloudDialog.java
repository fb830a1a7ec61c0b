/*
 * Shows a variant of CloudDialog whose arrow is a separate ImageView, placed above or below the
 * content instead of drawn as a background. Its layout forces the anchor to left gravity combined
 * with top or bottom and can fix both width and height. showFromAnchor centres content of a known
 * width on the anchor and clamps it to the visible frame. It then moves the arrow by the clamped
 * amount, through afterWindowLayout, so the arrow still points at the anchor, and only then shows
 * the window.
 */
package com.obnomex.uilib.clouddialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class FloatingCloudDialog extends CloudDialog {

	private ImageView arrowImageView;
	
	public FloatingCloudDialog(Context context,
			ViewContainter rootViewController, int anchor) {
		super(context, rootViewController, anchor,
				-1);
	}
	
	/**
	 * Width and height are passed to the superclass in its (fixedHeight, fixedWidth) order.
	 */
	public FloatingCloudDialog(Context context,
			ViewContainter rootViewController, int anchor, int width, int height) {
		super(context, rootViewController, anchor,
				height, width);
	}
	
	/*
	 * Aligns the arrow to the content and shifts it by the given offset.
	 */
	protected void afterWindowLayout(int arrowOffX){
		// Needs arrowImageView, which initInternalLayout sets; the arrow's left edge follows the
		// content's left edge, shifted by arrowOffX.
		RelativeLayout.LayoutParams arrowLayoutParams = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
		arrowLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.CloudDialog_ContentLayout);
		arrowLayoutParams.leftMargin = arrowOffX; 
		arrowImageView.setLayoutParams(arrowLayoutParams);
	}
	
	@Override
	protected void initInternalLayout() {
		
		this.setContentView(R.layout.floating_cloud_dialog);
		FrameLayout fLLayout = (FrameLayout) this
				.findViewById(R.id.CloudDialog_ContentLayout);

		if(fixedContentWidth!=-1){
			ViewGroup.LayoutParams lp = this.findViewById(R.id.CloudDialog_MainLayout)
					.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.width = this.fixedContentWidth;
			this.findViewById(R.id.CloudDialog_MainLayout).setLayoutParams(lp);
		}
		
		// Layout params are read again, so a width set just above is kept alongside the height.
		if (fixedContentHeight != -1) {
			ViewGroup.LayoutParams lp = this.findViewById(R.id.CloudDialog_MainLayout)
					.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.height = fixedContentHeight;
			this.findViewById(R.id.CloudDialog_MainLayout).setLayoutParams(lp);
		}
		
		// attach the cloud to the left, at the bottom if requested, else at the top
		anchor = (((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) ? Gravity.LEFT | Gravity.BOTTOM : Gravity.LEFT | Gravity.TOP);

		arrowImageView = (ImageView) findViewById(R.id.CloudDialog_ArrowImageView);

		// Bottom: a down arrow sits below the content. Top: the content sits below an up arrow;
		// either way the vertical margin goes between them.
		if ((anchor & Gravity.TOP) != Gravity.TOP) {
			arrowImageView.setImageResource(R.drawable.popover_arrow_down);

			RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowImageView
					.getLayoutParams();
			arrowParams.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ContentLayout);

			arrowParams.topMargin = getContext().getResources()
					.getDimensionPixelOffset(
							R.dimen.floating_cloud_dialog_arrow_margin_vertical);
			arrowImageView.setLayoutParams(arrowParams);
		} else {
			arrowImageView.setImageResource(R.drawable.popover_arrow_up);

			RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) fLLayout
					.getLayoutParams();
			contentParams.addRule(RelativeLayout.BELOW,
					R.id.CloudDialog_ArrowImageView);
			contentParams.topMargin = getContext().getResources()
					.getDimensionPixelOffset(
							R.dimen.floating_cloud_dialog_arrow_margin_vertical);
			fLLayout.setLayoutParams(contentParams);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void showFromAnchor(View anchorView, Object relatedToWindow,
			int offsetHeightArrow) {

		this.anchorTag = anchorView.getTag();
		int anchorX = 0;

		int[] anchorLocWindow = new int[2];
		anchorView.getLocationInWindow(anchorLocWindow);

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
		anchorX = anchorLocWindow[0];

		Rect rVisibleWindow = new Rect();

		// get visible area of the display
		anchorView.getWindowVisibleDisplayFrame(rVisibleWindow);
		int remainingWindowWidth = rVisibleWindow.width();
		int remainingWindowHeight = rVisibleWindow.height();

		int windowLimitX = rVisibleWindow.left + remainingWindowWidth;
		int windowLimitY = rVisibleWindow.top + remainingWindowHeight;

		// place dialog relative to its anchor, corrected by the arrow offset

		this.getWindow().setGravity(anchor);

		WindowManager.LayoutParams lpDialog = this.getWindow().getAttributes();

		if (offsetHeightArrow == -1) {
			// get arrow offset dimen...
			offsetHeightArrow = (int) this.getContext().getResources()
					.getDimension(R.dimen.cloud_dialog_arrow_offset_y);
		}
		// use y-Offset for correcting arrow top / arrow bot

		offsetHeightArrow+=rVisibleWindow.top;
		
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
			lpDialog.y = windowLimitY - anchorLocWindow[1]
					+ offsetHeightArrow;
			if (lpDialog.y < 0) {
				lpDialog.y = 0;
			} else if (lpDialog.y > windowLimitY) {
				lpDialog.y = windowLimitY;
			}

		} else {
			// After initInternalLayout the anchor holds only TOP or BOTTOM vertically, so this
			// branch covers top.
			lpDialog.y = anchorLocWindow[1] + anchorView.getHeight()
					- offsetHeightArrow;
			if (lpDialog.y < 0) {
				lpDialog.y = 0;
			} else if (lpDialog.y > windowLimitY) {
				lpDialog.y = windowLimitY;
			}

		}

		Resources r = getContext().getResources();
		float padding = r.getDimension(R.dimen.floating_cloud_dialog_arrow_padding_horizontal);
		// Without a fixed width, the cloud_dialog_width dimension stands in as the content width
		// for centring.
		int baseWidth = (fixedContentWidth==-1) ? (int)getContext().getResources().getDimension(R.dimen.cloud_dialog_width) : fixedContentWidth;
		int arrowMargin = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_margin);
		int arrowCenterPadding = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_width);
		
		// set padding to arrow & shift xcoords
		int arrowOffX = 0;
		// Example: anchor x 20, width 80, content 600 gives x = 60 − 300 = −240, so x becomes 0
		// and the arrow starts at −240.
		lpDialog.x = (anchorX+anchorView.getWidth()/2)-baseWidth/2;
		
		if(lpDialog.x<0) {
			arrowOffX +=lpDialog.x;
			lpDialog.x = 0;
		} else if(lpDialog.x + baseWidth>windowLimitX) {
			int diffOverDisplay = lpDialog.x + baseWidth - windowLimitX;
			arrowOffX += diffOverDisplay;
			lpDialog.x = windowLimitX-baseWidth;
		}
		// Puts the arrow at the content's centre, less half its width and the margin. Example:
		// continuing the −240 case with arrow 40 and margin 10 gives −240 + 300 − 20 − 10 = 30.
		arrowOffX += baseWidth/2-arrowCenterPadding/2-arrowMargin;
		
		this.getWindow().setAttributes(lpDialog);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// The arrow is moved after the window attributes are set and before the dialog is shown.
		afterWindowLayout(arrowOffX);
		
		this.show();
	}

}
