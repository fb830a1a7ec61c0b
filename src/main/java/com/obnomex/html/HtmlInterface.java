package com.obnomex.html;

import android.app.Activity;

/**
 * The host of an HTML issue reader's pager: gives the adapter the activity it runs in.
 */
public interface HtmlInterface {

	Activity getHtmlReaderActivity();
}
