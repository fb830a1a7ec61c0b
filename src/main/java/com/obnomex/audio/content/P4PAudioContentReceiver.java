/*
 * Listens for broadcasts carrying a short JSON array of audio items, rebuilds the items with a
 * resolver for the given media and document, and passes them to a callback. Without media there is
 * no resolver, and incoming content is ignored.
 */
package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentReceiver extends BroadcastReceiver
{
    public static final String P4P_AUDIO_CONTENT_RECEIVED = ".p4paudio.CONTENT_RECEIVED";
    public static final String EXTRAS_P4P_AUDIO_JSON_CONTENT = "p4paudio.content";

    public interface P4PAudioContentReceived
    {
        void onContentReceived(List<P4PAudioItem> items);
    }

    /**
     * Held weakly, so the receiver does not keep the callback alive; it stays null when no
     * callback is given.
     */
    protected WeakReference<P4PAudioContentReceived> mCallback;
    protected P4PAudioItemContentResolver mContentResolver;

    public P4PAudioContentReceiver(@Nullable P4PAudioContentReceived callback, PdfMedia media, int documentId)
    {
        if (callback != null)
            mCallback = new WeakReference<>(callback);

        if (media != null)
            mContentResolver = new P4PAudioItemContentResolver(media, documentId);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Matches by suffix because the sender puts the application id in front of the action.
        if (intent.getAction().endsWith(P4P_AUDIO_CONTENT_RECEIVED))
        {
            String json_content = intent.getExtras().getString(EXTRAS_P4P_AUDIO_JSON_CONTENT, null);
            if (json_content != null && mContentResolver != null)
            {
                List<P4PAudioItem> items = new ArrayList<>();
                try
                {
                    JSONArray array = new JSONArray(json_content);
                    for (int i = 0; i < array.length(); ++i)
                    {
                        JSONObject obj = array.optJSONObject(i);
                        // Entries that are not JSON objects are skipped.
                        if (obj != null)
                            items.add(new P4PAudioItem(obj, mContentResolver));
                    }

                    // Items are delivered only while the callback is still reachable elsewhere.
                    if (mCallback.get() != null)
                        mCallback.get().onContentReceived(items);
                }
                catch (Throwable t)
                {
                    // Any parse or callback error is logged, and the whole batch is dropped.
                    Log.w("P4PAudioContentReceiver", "Could not read audio content", t);
                }
            }
        }
    }
}
