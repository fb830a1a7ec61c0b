package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager adapter of an HTML issue reader: the pages of the issue plus the per-page features the
 * reader's toolbar offers (speech, font size, print, share, bookmarks). Attached to its pager it
 * also follows the page changes.
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener {

	/** Sets the adapter on the pager, listens to its page changes and shows the given page. */
	void attach(ViewPager pager, int pageNum);

	/** Keeps what is needed to show the current page again when re-attached. */
	void dettach(ViewPager pager);

	/** Releases the cached page views. */
	void destroyCache();

	/** Number of pages of the issue (not of pager items). */
	int getPageCount();

	int getCurrPageIdx();

	void requestReloadVisiblePages();

	HtmlInterface getHtmlInterface();

	boolean speechEnabled(int position);

	/** Text of the page for reading aloud, null when there is none. */
	String getSpeechTextData(int position);

	boolean fontSizeAdjustEnabled(int position);

	int getFontSizeAdjustCurrLvl();

	int getFontSizeAdjustLvlCount();

	boolean incFontSize();

	boolean decFontSize();

	boolean printPageEnabled(int position);

	boolean printPage(int position);

	boolean sharePageEnabled(int position);

	boolean sharePage(int position);

	boolean bookmarksEnabled(int position);

	boolean isBookmarked(int position);

	void setBookmark(int position, boolean bookmarked);
}
