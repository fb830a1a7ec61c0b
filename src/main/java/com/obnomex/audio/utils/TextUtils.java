package com.obnomex.audio.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Text helpers of the audio screens.
 */
public class TextUtils {

    /**
     * Shows text in which passages are marked with the given tag, e.g. with tag "em":
     * "Wahl in &lt;em&gt;Bayern&lt;/em&gt;" shows "Wahl in Bayern" with "Bayern" in the given color.
     * The tag markers are removed; an opening tag without a closing one colors the rest of the text.
     */
    public static void setTextWithTagColored(TextView textView, String text, String tag, int color) {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";

        SpannableStringBuilder builder = new SpannableStringBuilder();
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf(open, pos);
            if (start < 0) {
                builder.append(text.substring(pos));
                break;
            }
            builder.append(text.substring(pos, start));

            int end = text.indexOf(close, start + open.length());
            String marked = end < 0 ? text.substring(start + open.length()) : text.substring(start + open.length(), end);

            int spanStart = builder.length();
            builder.append(marked);
            builder.setSpan(new ForegroundColorSpan(color), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            pos = end < 0 ? text.length() : end + close.length();
        }

        textView.setText(builder);
    }
}
