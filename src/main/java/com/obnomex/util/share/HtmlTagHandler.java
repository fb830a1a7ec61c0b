package com.obnomex.util.share;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tag handler for Html.fromHtml that renders the list tags it leaves out: items of ul lists get
 * a bullet, items of ol lists their number, each on its own line.
 */
public class HtmlTagHandler implements Html.TagHandler {

	/** For each open list: -1 for ul, else the number of the last ol item. */
	private final Deque<Integer> mLists = new ArrayDeque<>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		String t = tag.toLowerCase();
		if (t.equals("ul")) {
			if (opening) mLists.push(-1);
			else if (!mLists.isEmpty()) mLists.pop();
			ensureNewLine(output);
		} else if (t.equals("ol")) {
			if (opening) mLists.push(0);
			else if (!mLists.isEmpty()) mLists.pop();
			ensureNewLine(output);
		} else if (t.equals("li")) {
			if (opening) {
				ensureNewLine(output);
				for (int i = 1; i < mLists.size(); i++) output.append("    ");
				Integer current = mLists.isEmpty() ? -1 : mLists.pop();
				if (current < 0) {
					output.append("\u2022 ");
					mLists.push(current);
				} else {
					current++;
					output.append(String.valueOf(current)).append(". ");
					mLists.push(current);
				}
			} else {
				ensureNewLine(output);
			}
		}
	}

	private static void ensureNewLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append('\n');
		}
	}
}
