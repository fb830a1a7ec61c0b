/*
 * Hosts one pager page: on view creation it builds a PdfView for the page that getViewPage
 * returns, or an empty FrameLayout when there is none. Selection, deselection, cut modes, delayed
 * redraws and back presses are passed on to that view. mPdfView exists only between onCreateView
 * and onDestroyView, so every forwarding method checks it for null first and does nothing without
 * it. Media lookups go to the running reader activity instead.
 */
package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * Pager fragment showing a pdf view page in a {@link PdfView}.
 */
public class PdfViewPageFragment extends PageFragment {

	protected PdfView mPdfView;

	/**
	 * The position goes into the arguments bundle rather than a field, so it is still there when
	 * the framework re-creates the fragment.
	 */
	public static PdfViewPageFragment createForPosition(int position) {
		PdfViewPageFragment f = new PdfViewPageFragment();
		Bundle args = new Bundle();
		args.putInt(PageFragment.ARG_POSITION, position);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PdfViewPage page = getViewPage();
		if (page == null) {
			// the reader has no pages (yet); the pager replaces this fragment once it has
			return new FrameLayout(inflater.getContext());
		}
		// This is the only place mPdfView is set; when no page exists, mPdfView stays null and the
		// forwarding methods do nothing.
		mPdfView = new PdfView(inflater.getContext(), page);
		return mPdfView;
	}

	@Override
	public void onDestroyView() {
		// Cleared before the base class tears the view down, so later calls on this fragment no
		// longer reach a view that is leaving the hierarchy.
		mPdfView = null;
		super.onDestroyView();
	}

	public PdfViewPage getPage() {
		return getViewPage();
	}

	public PdfView getPdfView() {
		return mPdfView;
	}

	/**
	 * Null when no reader activity is running.
	 */
	public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx) {
		PdfReaderActivity act = PdfReaderActivity.get();
		return act != null ? act.getPdfMediaForPage(rawPageIdx) : null;
	}

	public void initCutRectMode() {
		if (mPdfView != null) {
			mPdfView.initCutRectMode();
		}
	}

	public void initCutFreeShapeMode() {
		if (mPdfView != null) {
			mPdfView.initCutFreeShapeMode();
		}
	}

	public boolean isCutModeActive() {
		return mPdfView != null && mPdfView.isCutModeActive();
	}

	@Override
	public void onSelected(PageFragment previous) {
		super.onSelected(previous);
		if (mPdfView != null) {
			mPdfView.onSelected();
		}
	}

	@Override
	public void onDeselected(PageFragment next) {
		super.onDeselected(next);
		if (mPdfView != null) {
			mPdfView.onDeselected();
		}
	}

	/**
	 * Redraws the page after the given delay in milliseconds.
	 */
	@Override
	public void postInvalidate(int delayMillis) {
		if (mPdfView != null) {
			mPdfView.postInvalidateDelayed(delayMillis);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns false without a view, so the back press is not consumed here.
		return mPdfView != null && mPdfView.onBackPressed();
	}
}
