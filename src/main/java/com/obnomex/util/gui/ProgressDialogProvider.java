package com.obnomex.util.gui;

/**
 * Something (usually an activity or fragment) that can show a blocking progress dialog while a
 * task runs.
 */
public interface ProgressDialogProvider {

	void showBlockingProgressDialog();

	void hideBlockingProgressDialog();
}
