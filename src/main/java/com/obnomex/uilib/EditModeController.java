package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obnomex.p4plib.R;

import java.util.HashSet;

/**
 * Provides a controller to handle the edit / deletion mode transition.<br>
 * <br>
 * Features set/get for marked items & deletion handler capability.<br>
 * <br>
 * Entering and leaving edit mode shows / hides the given views and is reported
 * through onEditModeStateChanged().
 */
public abstract class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {
	/** Items currently marked for deletion */
	protected HashSet<Object> mMarked = new HashSet<Object>();

	protected boolean mIsEditMode = false;
	protected AlertDialog mConfirmDialog;
	protected ProgressDialog mDeleteProgressDialog;

	/**
	 * mActivateButton may be null
	 */
	protected View mActivateButton, mCancelButton, mDeleteConfirmButton;
	protected View[] mViewsToHideOnEdit;
	protected View[] mViewsToShowOnEdit;

	/**
	 * Called with a copy of the marked items once deletion is confirmed.
	 */
	public abstract void onDeleteConfirm(HashSet<Object> toDeleteItems, ProgressDialog progressDialog);

	/**
	 * Called when the confirm dialog is answered with the negative button
	 */
	public void onDeleteCancel() {
	}

	/**
	 * Called on edit mode state toggle
	 * 
	 * @param newMode
	 *            true activates edit mode, false deactivates
	 */
	public abstract void onEditModeStateChanged(boolean newMode);

	/**
	 * constructor dealing with AlertDialog.Builder itself
	 * 
	 * @param context
	 * @param onOff
	 * @param cancelEditMode
	 * @param deleteConfirm
	 * @param viewsToShowOnEdit
	 * @param viewsToHideOnEdit
	 * @param itemsDeleteConfirmText
	 * @param progressDialogText
	 */
	public EditModeController(Context context, View onOff, View cancelEditMode, View deleteConfirm, View[] viewsToShowOnEdit,
					View[] viewsToHideOnEdit, CharSequence itemsDeleteConfirmText, CharSequence progressDialogText) {
		// This constructor always creates the confirm dialog; the Activity ones create it only for
		// a non-null confirm text.
		mActivateButton = onOff;
		if (onOff != null) {
			mActivateButton.setOnClickListener(this);
		}
		mCancelButton = cancelEditMode;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirm;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		mConfirmDialog = new AlertDialog.Builder(context).setMessage(itemsDeleteConfirmText).setPositiveButton(R.string.yes, this)
						.setNegativeButton(R.string.no, this).create();
		mDeleteProgressDialog = new ProgressDialog(context);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(progressDialogText);
	}

	/**
	 * Constructor using activity & confirm dialog as Alert builder with title; the confirm
	 * dialog is only created if a confirm text is given
	 * 
	 * @param context
	 * @param onOff
	 * @param cancelEditMode
	 * @param deleteConfirm
	 * @param viewsToShowOnEdit
	 * @param viewsToHideOnEdit
	 * @param itemsDeleteConfirmText
	 * @param progressDialogText
	 * @param confirmDlgTitle
	 */
	public EditModeController(Activity context, View onOff, View cancelEditMode, View deleteConfirm, View[] viewsToShowOnEdit,
					View[] viewsToHideOnEdit, CharSequence itemsDeleteConfirmText, CharSequence progressDialogText, CharSequence confirmDlgTitle) {
		mActivateButton = onOff;
		if (onOff != null) {
			mActivateButton.setOnClickListener(this);
		}
		mCancelButton = cancelEditMode;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirm;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		if (itemsDeleteConfirmText != null) {
			mConfirmDialog = new AlertDialog.Builder(context).setTitle(confirmDlgTitle).setMessage(itemsDeleteConfirmText)
							.setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		mDeleteProgressDialog = new ProgressDialog(context);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(progressDialogText);
	}

	/**
	 * Constructor using activity; the confirm dialog is only created if a confirm text
	 * is given, otherwise deletion is confirmed directly
	 * 
	 * @param context
	 * @param onOff
	 * @param cancelEditMode
	 * @param deleteConfirm
	 * @param viewsToShowOnEdit
	 * @param viewsToHideOnEdit
	 * @param itemsDeleteConfirmText
	 * @param progressDialogText
	 */
	public EditModeController(Activity context, View onOff, View cancelEditMode, View deleteConfirm, View[] viewsToShowOnEdit,
					View[] viewsToHideOnEdit, CharSequence itemsDeleteConfirmText, CharSequence progressDialogText) {
		mActivateButton = onOff;
		if (onOff != null) {
			mActivateButton.setOnClickListener(this);
		}
		mCancelButton = cancelEditMode;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirm;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		if (itemsDeleteConfirmText != null) {
			mConfirmDialog = new AlertDialog.Builder(context).setMessage(itemsDeleteConfirmText)
							.setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		mDeleteProgressDialog = new ProgressDialog(context);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(progressDialogText);
	}

	/**
	 * Leaves all views and dialogs null, so a subclass must assign them before activate,
	 * deactivate, onClick or toggleMark run.
	 */
	public EditModeController() {
	}

	public void activate() {
		int i;
		for (i = 0; i < mViewsToHideOnEdit.length; i++) {
			// INVISIBLE rather than GONE keeps the hidden views' layout space.
			mViewsToHideOnEdit[i].setVisibility(View.INVISIBLE);
		}
		for (i = 0; i < mViewsToShowOnEdit.length; i++) {
			mViewsToShowOnEdit[i].setVisibility(View.VISIBLE);
		}
		// Disabled because no item is marked yet; toggleMark enables it on the first mark.
		mDeleteConfirmButton.setEnabled(false);
		setEditMode(true);
	}

	/** Call this from outside (e.g. back key pressed while edit mode) **/
	public void cancel() {
		// Takes the same path as a press on the cancel button.
		onClick(mCancelButton);
	}

	public void deactivate() {
		int i;
		for (i = 0; i < mViewsToShowOnEdit.length; i++) {
			mViewsToShowOnEdit[i].setVisibility(View.INVISIBLE);
		}
		for (i = 0; i < mViewsToHideOnEdit.length; i++) {
			mViewsToHideOnEdit[i].setVisibility(View.VISIBLE);
		}
		setEditMode(false);
		// Marks are cleared after onEditModeStateChanged(false), so that callback can still read
		// them.
		mMarked.clear();
	}

	public HashSet<Object> getMarked() {
		// Returns the live set. Changing it directly bypasses the delete-button enabling done in
		// toggleMark.
		return mMarked;
	}

	public boolean isEditMode() {
		return mIsEditMode;
	}

	public boolean isMarked(Object item) {
		return mMarked.contains(item);
	}

	@Override
	public void onClick(DialogInterface d, int what) {
		if (what == DialogInterface.BUTTON_POSITIVE) {
			// A copy is passed because the onClick(mCancelButton) that follows clears mMarked
			// through deactivate.
			onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			onClick(mCancelButton);
		} else if (what == DialogInterface.BUTTON_NEGATIVE) {
			onDeleteCancel();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mActivateButton) {
			activate();
		} else if (v == mCancelButton) {
			deactivate();
		} else if (v == mDeleteConfirmButton) {
			Dialog confirmDialog = mConfirmDialog;
			if (confirmDialog == null) {
				// Without a confirm dialog deletion starts at once, and edit mode stays active.
				onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			} else {
				confirmDialog.show();
			}
		}
	}

	/**
	 * Does nothing by default.
	 * 
	 * @param state
	 */
	public void onSaveInstanceState(Bundle state) {

	}

	protected void setEditMode(boolean editMode) {
		mIsEditMode = editMode;
		onEditModeStateChanged(editMode);
	}

	/**
	 * @return true: the item is now marked,<br>
	 *         false: the item is now not marked.
	 */
	public boolean toggleMark(Object item) {
		// remove returns true only if the item was marked. The button is disabled only when the
		// last mark goes.
		if (mMarked.remove(item)) {
			if (mMarked.size() == 0) {
				mDeleteConfirmButton.setEnabled(false);
				mDeleteConfirmButton.postInvalidate();
			}
			return false;
		} else {
			mMarked.add(item);

			mDeleteConfirmButton.setEnabled(true);
			mDeleteConfirmButton.postInvalidate();

			return true;
		}
	}

}
