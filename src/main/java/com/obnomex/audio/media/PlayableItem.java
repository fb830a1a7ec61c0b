package com.obnomex.audio.media;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One playable audio entry (an article's audio or a podcast episode). The player, the media
 * session, the download manager, the trackers and the player screens all work on this type.
 * The guid identifies the item everywhere: it is the media id of the ExoPlayer item, of the
 * session metadata and of the session queue.
 */
public interface PlayableItem {

    /**
     * True when the given item carries the same content (same guid) as this one.
     */
    boolean equalsContent(PlayableItem item);

    String getArtworkUrl();

    /**
     * Size of the audio file in bytes, -1 when unknown.
     */
    long getContentSize();

    /**
     * Where the audio is streamed from.
     */
    Uri getContentUrl();

    /**
     * The local file of a downloaded item, played instead of the content url when
     * isDownloaded() is true.
     */
    Uri getDownloadedUrl();

    /**
     * File name used for the downloaded copy.
     */
    String getFilename();

    String getGuid();

    int getItemId();

    /**
     * Length in seconds.
     */
    long getLength();

    /**
     * The object the item belongs to (for example its issue), or null.
     */
    Object getParent();

    /**
     * Id of the parent; playlists are stored per parent id.
     */
    int getParentId();

    CharSequence getParentName();

    Date getReleaseDate();

    CharSequence getRessort();

    CharSequence getSubtitle();

    CharSequence getTeaser();

    CharSequence getTitle();

    boolean hasAccess();

    boolean isDownloaded();

    boolean isDownloading();

    /**
     * True when a downloaded copy is outdated and should be fetched again.
     */
    boolean isUpdated();

    JSONObject toJSONObject() throws JSONException;
}
