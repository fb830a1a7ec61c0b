/*
 * Test activity that shows a blocking, indeterminate loading dialog and closes itself with no
 * transition animation. It also handles forced-update prompts. When OK is pressed and a URL is
 * given, the URL opens in a browser and the activity finishes; with no URL, the progress dialog is
 * hidden and the results of ForcedUpdateCheck.forceUpdateCheckTest on the app's main JSON appear
 * in a second dialog. openPdf sets two zoom flags on an opener from preparePdfOpener and returns
 * whether opening succeeded.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.gui.ProgressDialogProvider;

import org.json.JSONObject;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements ProgressDialogProvider {
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog exists only after onCreate, so the show and hide methods below return early
        // while it is still null.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getText(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Touching outside is disabled, so only a real cancel, such as the back key, ends up here,
        // and it closes the whole activity.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithoutAnim();
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    public void finishFromLayout(View v) {
        finishWithoutAnim();
    }
    
	protected void finishWithoutAnim() {
        finish();
        // Passing 0 and 0 right after finish replaces the exit animation with none.
        overridePendingTransition(0, 0);
	}

	@Override
	public void showBlockingProgressDialog() {
		if (mProgressDialog == null)
			return;
		mProgressDialog.show();
	}

	@Override
	public void hideBlockingProgressDialog() {
		if (mProgressDialog == null)
			return;
		// Checking isShowing first makes repeated hide calls harmless.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	@Override
	protected void launchForcedUpdateDialog(String title, String text,
			final String url) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (title != null)
			alert.setTitle(title);
		alert.setMessage(text);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null or empty url goes to the test branch instead of the browser.
						if (url != null && url.length() > 0) {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW);
							// NEW_TASK starts the browser in its own task, so it is not affected
							// when this activity finishes just after.
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							browserIntent.setData(Uri.parse(url));
							startActivity(browserIntent);
							hideBlockingProgressDialog();
							finishWithoutAnim();
						} else if (url == null || url.length() == 0) {
							hideBlockingProgressDialog();
							// show Test Dialog
							runForceUpdateCheckTest(PdfTestActivity.this);
						}
					}
				});
		// Not cancelable, so the dialog can only be left through the OK button.
		alert.setCancelable(false);
		alert.create().show();
	}

	protected boolean openPdf(PdfDocument pdfDoc, int page, boolean finishThis,
			boolean pdfPortrait50Zoom, boolean pdfLandscape50Zoom) {
		// The opener is prepared first, then both zoom flags are set, and only then is open()
		// called.
		PdfReader.Opener pdfOpener = preparePdfOpener(pdfDoc, page, finishThis);
		pdfOpener.setPdfPortrait50Zoom(pdfPortrait50Zoom);
		pdfOpener.setPdfLandscape50Zoom(pdfLandscape50Zoom);
		boolean result = pdfOpener.open();
		return result;
	}

	// ################# Force Update Check Tests ###################

	static void runForceUpdateCheckTest(PdfTestActivity activity) {
		activity.forceUpdateCheckTest();
	}

	private void forceUpdateCheckTest() {
		MainJSON main = App.get().getState().getMainJSON();
		ArrayList<String> result = ForcedUpdateCheck
				.forceUpdateCheckTest(main);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ForceUpdateCheck test results");
		// Each result string is shown on its own line.
		builder.setMessage(TextUtils.join("\n", result));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
