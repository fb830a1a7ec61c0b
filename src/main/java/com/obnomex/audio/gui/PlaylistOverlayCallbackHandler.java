package com.obnomex.audio.gui;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.audio.AudioActivityCompat;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlaylistOverlayCallbackHandler implements AudioActivityCompat.AudioActivityCompatListener {

    private WeakReference<FragmentActivity> mActivity;
    private WeakReference<WebView> mWebView;

    /**
     * Null keeps the button hidden; set through setCurrentGuid.
     */
    private String mCurrentGuid = null;
    private boolean mShouldShowPlaylistButton = false;
    /**
     * Last visibility sent to the page; it starts false and is reset on each page start because a
     * fresh page holds no injected state.
     */
    private boolean mOverlayDisplayed = false;
    private boolean mContentLoaded = false;

    /**
     * When true, onPageFinished injects the full current state as soon as the page has loaded.
     */
    private final boolean mAutoPlaylistInit;

    public void onPageStarted(WebView view, String url) {
        if (url == null || view == null)
            return;
        // Clearing both flags blocks any script until the new page finishes, and forces the next
        // update to resend visibility.
        mContentLoaded = false;
        mOverlayDisplayed = false;
    }

    public void onPageFinished(WebView view, String url) {
        if (url == null || view == null)
            return;
        mContentLoaded = true;
        if (mAutoPlaylistInit) {
            String js = getCurrentStateJS();
            // getCurrentStateJS returns an empty string when any condition fails, so nothing is
            // injected; otherwise onOverlayUpdated records the shown state and resyncs the queue.
            if (js != null && js.length() > 0) {
                view.loadUrl("javascript:" + js);
                onOverlayUpdated();
            }
        }
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || view == null)
            return false;
        // Only a URL with host toggle-playlist (any case) is consumed, and it returns true even
        // without an activity or controller; other obnomex URLs and all others return false so the
        // WebView loads them.
        if (url.startsWith("obnomex://")) {
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null && uri.getHost().equalsIgnoreCase("toggle-playlist")) {

                if (getActivity() != null) {
                    MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                    if (controller != null) {
                        // The toggle follows the queue as it is now; the description carries only
                        // the media id, and the queue callback later updates the button.
                        boolean isInQueue = isItemInQueue(controller.getQueue());
                        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                                .setMediaId(mCurrentGuid).build();
                        if (isInQueue) {
                            MediaControllerCompat.getMediaController(getActivity()).removeQueueItem(desc);
                        } else {
                            MediaControllerCompat.getMediaController(getActivity()).addQueueItem(desc);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Weak references keep the handler from holding the activity or WebView alive; a null argument
     * leaves the reference null, so the getters return null.
     */
    public PlaylistOverlayCallbackHandler(FragmentActivity activity, WebView webView, boolean autoRequest) {
        mAutoPlaylistInit = autoRequest;
        if (webView != null)
            mWebView = new WeakReference<>(webView);
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
            // Registration happens here, so the callback is active from construction onward.
            AudioActivityCompat.registerMediaCallback(activity, this, mPlaybackCallback);
        }
    }

    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            uppdatePlaybackState(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            updateQueueState(queue);
        }
    };

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        // Replays the controller's current state and queue so a controller that connects late
        // still brings the button up to date.
        mPlaybackCallback.onPlaybackStateChanged(controller.getPlaybackState());
        mPlaybackCallback.onQueueChanged(controller.getQueue());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        // Treats the queue as empty, so a shown button switches to "not added"; the playback flag
        // keeps its last value.
        mPlaybackCallback.onQueueChanged(null);
    }

    private Activity getActivity() {
        if (mActivity != null)
            return mActivity.get();
        return null;
    }

    private WebView getWebView() {
        if (mWebView != null)
            return mWebView.get();
        return null;
    }

    /**
     * Matches media ids without regard to case; a null queue or a null guid gives false.
     */
    private boolean isItemInQueue(List<MediaSessionCompat.QueueItem> queue) {
        if (queue != null) {
            for (MediaSessionCompat.QueueItem item : queue) {
                if (item.getDescription() != null && item.getDescription().getMediaId() != null
                        && item.getDescription().getMediaId().equalsIgnoreCase(mCurrentGuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onItemAddedToQueue(WebView view) {
        if (!mContentLoaded || !mShouldShowPlaylistButton || mCurrentGuid == null)
            return;
        view.loadUrl("javascript:" + JS_PLAYLIST_ADDED_ITEM);
    }

    private void onItemRemovedToQueue(WebView view) {
        if (!mContentLoaded || !mShouldShowPlaylistButton || mCurrentGuid == null)
            return;
        view.loadUrl("javascript:" + JS_PLAYLIST_REMOVED_ITEM);
    }

    /**
     * Does nothing until the button is shown on a loaded page; before that, the added state is
     * sent by getCurrentStateJS.
     */
    private void updateQueueState(List<MediaSessionCompat.QueueItem> queue) {
        WebView view = getWebView();
        if (view == null)
            return;
        if (!mOverlayDisplayed || !mContentLoaded)
            return;
        if (isItemInQueue(queue)) {
            onItemAddedToQueue(view);
        } else {
            onItemRemovedToQueue(view);
        }
    }

    private void updateRootState() {
        WebView view = getWebView();
        if (view == null) {
            return;
        }
        // Example: guid set, playing, page loaded, nothing shown yet sends the "on" script and
        // sets the flag; a later stop makes this false and sends "off".
        boolean shouldShowOverlay = mCurrentGuid != null && mShouldShowPlaylistButton && mContentLoaded;
        if (shouldShowOverlay != mOverlayDisplayed) {
            view.loadUrl("javascript:" + (shouldShowOverlay ? JS_TOGGLE_PLAYLIST_ON : JS_TOGGLE_PLAYLIST_OFF));
            mOverlayDisplayed = shouldShowOverlay;
        }
    }

    private void updateState() {
        updateRootState();
        if (getActivity() != null) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            if (controller != null) {
                updateQueueState(controller.getQueue());
            }
        }
    }

    /**
     * Only playing and paused show the button; any other state or a null state hides it.
     */
    private void uppdatePlaybackState(PlaybackStateCompat state) {
        mShouldShowPlaylistButton = state != null
                && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_PAUSED);
        updateRootState();
    }

    /**
     * Sets the flag to what getCurrentStateJS assumed, so updateRootState sends no duplicate
     * toggle, then pushes the queue state. A caller that injects that script itself should call
     * this afterwards.
     */
    public void onOverlayUpdated() {
        mOverlayDisplayed = mCurrentGuid != null && mShouldShowPlaylistButton && mContentLoaded;
        updateState();
    }

    /**
     * With all conditions met and the guid absent from the queue, this returns the "on" call
     * followed by the added-state call with false; with no activity it also reports false.
     */
    public String getCurrentStateJS() {
        if (mCurrentGuid == null || !mShouldShowPlaylistButton || !mContentLoaded)
            return "";
        StringBuilder builder = new StringBuilder(JS_TOGGLE_PLAYLIST_ON);
        if (getActivity() != null) {
            MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
            if (mediaControllerCompat != null && isItemInQueue(mediaControllerCompat.getQueue())) {
                builder.append(JS_PLAYLIST_ADDED_ITEM);
            } else {
                builder.append(JS_PLAYLIST_REMOVED_ITEM);
            }
        } else {
            builder.append(JS_PLAYLIST_REMOVED_ITEM);
        }
        return builder.toString();
    }

    /**
     * Pushes nothing by itself; the new guid takes effect on the next state or queue update.
     */
    public void setCurrentGuid(String guid) {
        mCurrentGuid = guid;
    }

    /**
     * Each snippet ends with ";\n" so getCurrentStateJS can join two into one script.
     */
    private static final String JS_TOGGLE_PLAYLIST_ON = "WebViewApp.toggleAddToPlaylistButton(true);\n",
            JS_TOGGLE_PLAYLIST_OFF = "WebViewApp.toggleAddToPlaylistButton(false);\n",
            JS_PLAYLIST_ADDED_ITEM = "WebViewApp.setAddToPlaylistButtonAddedState(true);\n",
            JS_PLAYLIST_REMOVED_ITEM = "WebViewApp.setAddToPlaylistButtonAddedState(false);\n";

}
