package com.obnomex.pdf.engine;

import java.util.Arrays;

/**
 * One page of the reader's pager: a raw page, two raw pages side by side (a spread in landscape),
 * or a custom page (e.g. an advert) that carries its own data instead of pdf pages.
 * <p>
 * Logical page indices count the printed pages: a single raw page takes one, a double (landscape)
 * raw page two. They are the same in both orientations. Logical page numbers are indices plus 1.
 * Custom pages have the logical indices {-1000, type, raw indices...}, which never match a pdf
 * page.
 */
public class PdfViewPage {

	public static final int CUSTOM_PAGE_MARK = -1000;

	protected PdfRawPage mPage1;
	protected PdfRawPage mPage2;
	protected int[] mRawPageIdx;
	protected int[] mLogicalPageIdx;
	protected int[] mLogicalPageNo;

	protected boolean mIsCustomPage = false;
	protected int mCustomPageType;
	protected Object mCustomPageData;

	/**
	 * A single raw page whose first logical index is logicalPageIdx.
	 */
	public PdfViewPage(PdfRawPage page, int logicalPageIdx) {
		mPage1 = page;
		mRawPageIdx = new int[]{page.getIdx()};
		int[] idx = assignLogicalPages(page, logicalPageIdx);
		mLogicalPageIdx = idx;
		mLogicalPageNo = toNumbers(idx);
	}

	/**
	 * Two raw pages side by side, starting at logical index logicalPageIdx.
	 */
	public PdfViewPage(PdfRawPage page1, PdfRawPage page2, int logicalPageIdx) {
		mPage1 = page1;
		mPage2 = page2;
		mRawPageIdx = new int[]{page1.getIdx(), page2.getIdx()};
		int[] idx1 = assignLogicalPages(page1, logicalPageIdx);
		int[] idx2 = assignLogicalPages(page2, idx1[idx1.length - 1] + 1);
		mLogicalPageIdx = new int[idx1.length + idx2.length];
		System.arraycopy(idx1, 0, mLogicalPageIdx, 0, idx1.length);
		System.arraycopy(idx2, 0, mLogicalPageIdx, idx1.length, idx2.length);
		mLogicalPageNo = toNumbers(mLogicalPageIdx);
	}

	/**
	 * A custom page.
	 *
	 * @param customPageType kind (or insertion position) of the page
	 * @param rawPageIdx     the indices reported as the page's raw indices
	 * @param customPageData data for the page's fragment, e.g. a url
	 */
	public PdfViewPage(int customPageType, int[] rawPageIdx, Object customPageData) {
		mIsCustomPage = true;
		mCustomPageType = customPageType;
		mCustomPageData = customPageData;
		mRawPageIdx = rawPageIdx;
		mLogicalPageIdx = new int[rawPageIdx.length + 2];
		mLogicalPageIdx[0] = CUSTOM_PAGE_MARK;
		mLogicalPageIdx[1] = customPageType;
		System.arraycopy(rawPageIdx, 0, mLogicalPageIdx, 2, rawPageIdx.length);
		mLogicalPageNo = mLogicalPageIdx.clone();
	}

	/**
	 * A double raw page covers two logical pages. The raw page learns its indices and numbers.
	 */
	protected static int[] assignLogicalPages(PdfRawPage page, int first) {
		int[] idx = page.isDoublePage() ? new int[]{first, first + 1} : new int[]{first};
		page.assingLogicalPageIdx(idx);
		page.assingLogicalPageNumber(toNumbers(idx));
		return idx;
	}

	protected static int[] toNumbers(int[] idx) {
		int[] no = new int[idx.length];
		for (int i = 0; i < idx.length; i++) {
			no[i] = idx[i] + 1;
		}
		return no;
	}

	/**
	 * The logical index the page after this one starts with.
	 */
	public int getNextLogicalPageIdx() {
		if (mIsCustomPage) {
			return CUSTOM_PAGE_MARK;
		}
		return mLogicalPageIdx[mLogicalPageIdx.length - 1] + 1;
	}

	public PdfRawPage getPage1() {
		return mPage1;
	}

	public PdfRawPage getPage2() {
		return mPage2;
	}

	public boolean isTwoPageView() {
		return mPage2 != null;
	}

	public int[] getRawPageIdx() {
		return mRawPageIdx;
	}

	public int[] getLogicalPageIdx() {
		return mLogicalPageIdx;
	}

	public int[] getLogicalPageNo() {
		return mLogicalPageNo;
	}

	public boolean isCustomPage() {
		return mIsCustomPage;
	}

	public int getCustomPageType() {
		return mCustomPageType;
	}

	public Object getCustomPageData() {
		return mCustomPageData;
	}

	@Override
	public String toString() {
		return "PdfViewPage [raw=" + Arrays.toString(mRawPageIdx) + ", logical=" + Arrays.toString(mLogicalPageIdx)
				+ (mIsCustomPage ? ", custom=" + mCustomPageData : "") + "]";
	}
}
