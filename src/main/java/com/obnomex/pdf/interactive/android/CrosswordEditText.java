package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The input field laid over the crossword cell being edited. It only takes the keyboard's input:
 * it is invisible (no background, transparent text, no cursor), since the renderer draws the
 * cells' letters on the page itself.
 */
public class CrosswordEditText extends AppCompatEditText {

	public CrosswordEditText(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.TRANSPARENT);
		setCursorVisible(false);
		setSingleLine(true);
		setPadding(0, 0, 0, 0);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
	}

	/**
	 * No extracted text view in landscape: the page stays visible while typing.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return ic;
	}
}
