/*
 * Drives a full-screen audio player screen whose only view is one RecyclerView: metadata, playback
 * state and queue updates from a MediaControllerCompat callback are stored in fragment fields, and
 * ContentAdapter.updateItems turns those fields plus the current PlayerState into a flat list of
 * typed rows. Nested view holders read the shared fields (current guid, playing flag, speed, edit
 * selection) when bound, and send user actions straight back to the media controller's transport
 * controls or queue. The queue shown always comes back from the controller, so edits made here
 * appear only after onQueueChanged reloads it. Search sends an intent to the browser service and
 * receives matching guids through a broadcast receiver, which is registered in onResume and
 * removed in onPause.
 */
package com.obnomex.audio.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.content.search.AudioSearchResultReceiver;
import com.obnomex.audio.gui.recyclerview.ItemTouchHelperAdapter;
import com.obnomex.audio.gui.recyclerview.ItemTouchHelperViewHolder;
import com.obnomex.audio.gui.recyclerview.OnStartDragListener;
import com.obnomex.audio.gui.recyclerview.SimpleItemTouchHelperCallback;
import com.obnomex.audio.gui.recyclerview.SnappingLinearLayoutManager;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that also listens for clicks, media controller lifecycle, app events, drag starts, root
 * layout changes and search broadcasts; each listener ends by changing state fields and asking the
 * adapter to rebuild or rebind rows.
 */
public class FullPlayerFragment extends Fragment implements View.OnClickListener,
        AudioActivityCompat.AudioActivityCompatListener, EvReceiver, OnStartDragListener,
        View.OnLayoutChangeListener, AudioSearchResultReceiver.AudioSearchResultReceived {
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView clears it, so saved
     * values last only as long as one created view, across view holder recreation.
     */
    private static final Map<String, String> sUIStateMap = new HashMap<>();
    private String mCurrentGuid = null;
    private boolean mIsPlaying = false;
    private boolean mIsEditing = false;
    private float mPlaybackSpeed = 1f;
    private MediaMetadataCompat mMetadata = null;
    private ContentAdapter mContentAdapter;
    /**
     * Root width the side padding was last computed for; -1 means not yet computed, so the first
     * layout pass always computes it.
     */
    private int mContentMeasuredWidth = -1;
    private ItemTouchHelper mItemTouchHelper;
    // state
    protected PlayerState mCurrentState = PlayerState.Normal;
    /**
     * Queue items ticked for removal while the queue header is in edit mode; read by item rows to
     * set their delete marks and by the header to choose between select-all and deselect-all.
     */
    private final List<PlayableItem> mEditItems = new ArrayList<>();
    /**
     * Set when the arguments asked to open straight into the playlist; back then does not step
     * down to the normal view.
     */
    private boolean mInitAsPlaylist;
    private boolean mHideAllArticlesSection;
    /**
     * When true, updateItems leaves out the info and player rows; loadPlaybackState clears it on
     * the first STATE_PLAYING, and onBackPressed stops playback while it is still set.
     */
    private boolean mHidePlayer;
    // views
    protected View mRootView;
    protected RecyclerView mContentRecyclerView;
    protected View mCloseButton;
    // search
    protected AudioSearchResultReceiver mAudioSearchResultReceiver;
    /**
     * Registered with the activity in onResume and unregistered in onPause; each callback forwards
     * to the matching load method on this fragment.
     */
    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            loadPlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            loadMetadata(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            // The queue load is posted to the fragment's view, so the adapter's row list is
            // rebuilt on the UI thread's message queue rather than inside the callback.
            getView().post(() -> loadQueueOnUi(queue));
        }

        private void loadQueueOnUi(List<MediaSessionCompat.QueueItem> queue) {
            loadQueue(queue);
        }
    };

    public FullPlayerFragment() {
    }

    /*************************
     * UI state selection handling
     *************************/
    private static void clearAllUIStates() {
        // Removes every saved UI value, such as the search field text kept under
        // "UI_HEADER_SEARCH_EDIT".
        sUIStateMap.clear();
    }

    private static void saveUIState(String key, String value) {
        sUIStateMap.put(key, value);
    }

    private static String getUIState(String key) {
        return sUIStateMap.get(key);
    }

    private static void removeUIState(String key) {
        sUIStateMap.remove(key);
    }

    /*************************
     * State handling
     *************************/
    private FullPlayerActivity getFullPlayerActivity() {
        // Search only works when hosted by FullPlayerActivity, because it supplies the application
        // id and browser service class; any other host yields null and search stays inactive.
        if (getActivity() instanceof FullPlayerActivity) {
            return (FullPlayerActivity) getActivity();
        }
        return null;
    }

    private void updateContentPadding() {
        // skip if content recyclerView is missing
        if (mContentRecyclerView == null)
            return;

        // skip if already updated
        if ((mContentMeasuredWidth > 0) && (mContentMeasuredWidth == mRootView.getMeasuredWidth()))
            return;

        // Centers the rows in a column of the dimension's width by padding both sides equally;
        // e.g. a root width of 1080 px and a dimension of 600 px gives floor(480 / 2) = 240 px per
        // side, while a root no wider than the dimension gets 0.
        int padding = 0;
        int paddingWithBoth = getResources().getDimensionPixelSize(R.dimen.p4p_audio_fullplayer_seekBarWidthWithPadding);
        // Cached before padding is applied, so the early return above skips every later layout
        // pass until the root width changes.
        mContentMeasuredWidth = mRootView.getMeasuredWidth();
        if ((mContentMeasuredWidth > 0) && (paddingWithBoth < mContentMeasuredWidth))
            padding = (int) Math.floor((mContentMeasuredWidth - paddingWithBoth) / 2D);

        // apply padding if changed
        if ((mContentRecyclerView.getPaddingLeft() != padding) && (mContentRecyclerView.getPaddingRight() != padding)) {
            mContentRecyclerView.setPadding(padding, mContentRecyclerView.getPaddingTop(), padding, mContentRecyclerView.getPaddingBottom());
        }
    }

    private boolean isEditState() {
        return mIsEditing;
    }

    private void updateEditState(boolean editing) {
        // Edit mode changes item row controls and the queue header, so every bound row is rebound
        // through notifyDataSetChanged.
        mIsEditing = editing;
        mContentAdapter.notifyDataSetChanged();
    }

    private void updatePlayerState() {
        // skip if views are not available yet
        if (mRootView == null)
            return;

        // update content adapter
        mContentAdapter.notifyDataSetChanged();
    }

    /**
     * Called from both setArguments and onCreateView; before onCreateView the adapter is null and
     * nothing happens, so the flags are only read once views exist. A null bundle resets to the
     * normal state but leaves mHideAllArticlesSection and mHidePlayer unchanged.
     */
    private void updatePlayerStateFromArguments(@Nullable Bundle savedInstanceState) {
        if (mContentAdapter != null) {
            if (savedInstanceState != null)
                mHideAllArticlesSection = savedInstanceState.getBoolean("EXTRA_HIDE_ALL_ARTICLES_SECTION", false);

            if ((savedInstanceState != null) && (savedInstanceState.getBoolean("EXTRA_SHOW_PLAYLIST", false))) {
                // reset state
                mInitAsPlaylist = true;
                mHidePlayer = savedInstanceState.getBoolean("EXTRA_HIDE_PLAYER", false);
                mCurrentState = PlayerState.Playlist;
            } else {
                // reset state
                mInitAsPlaylist = false;
                mCurrentState = PlayerState.Normal;
            }

            // update views
            mContentAdapter.updateItems();
        }
    }

    /**
     * Layout used by onCreateView; it must contain the close button and content RecyclerView ids
     * looked up there.
     */
    protected int getLayoutId() {
        return R.layout.p4p_audio_fragment_full_player;
    }

    /**
     * Update the now playing information.
     *
     * @param metadata The current metadata
     */
    protected void loadMetadata(@Nullable MediaMetadataCompat metadata) {
        // save current metadata
        mMetadata = metadata;

        // check if guid has changed
        if ((metadata != null) && (metadata.getDescription() != null)) {
            // The media id is compared case-insensitively with the stored guid; rows are rebound
            // only when it differs, or when it is null, so item rows can move their play and pause
            // icons to the new current item.
            final String guid = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            if ((guid == null) || (!guid.equalsIgnoreCase(mCurrentGuid))) {
                mCurrentGuid = guid;
                mContentAdapter.notifyDataSetChanged();
            }
        } else {
            // Without metadata or a description no item counts as current, so no item row shows a
            // pause icon.
            mCurrentGuid = null;
        }

        // apply state
        updatePlayerState();
    }

    protected void loadPlaybackState(@Nullable PlaybackStateCompat state) {
        // update speed
        boolean changed = false;
        // A null state, as passed by onResume's reset, is treated as speed 1 and not playing.
        final float newSpeed = state != null ? state.getPlaybackSpeed() : 1f;
        if (mPlaybackSpeed != newSpeed) {
            mPlaybackSpeed = newSpeed;
            changed = true;
        }

        // update isPlaying
        final boolean isPlaying = (state != null) && (state.getState() == PlaybackStateCompat.STATE_PLAYING);
        // A hidden player is brought back by the first playing state, and the rows are rebuilt to
        // add the info and player rows again.
        if (mHidePlayer && isPlaying) {
            mHidePlayer = false;
            mContentAdapter.updateItems();
        }
        if (isPlaying != mIsPlaying) {
            mIsPlaying = isPlaying;
            changed = true;
        }

        // update if changed
        if (changed)
            mContentAdapter.notifyDataSetChanged();
    }

    /**
     * Each queue entry is mapped by media id to the matching item in allItems. An id missing from
     * allItems is skipped. A null queue empties the
     * list.
     */
    protected void loadQueue(List<MediaSessionCompat.QueueItem> queue) {
        // For a null queue the list stays null, which setQueue treats as an empty queue.
        List<PlayableItem> list = queue != null ? new ArrayList<>() : null;
        if (queue != null) {
            for (MediaSessionCompat.QueueItem qi : queue) {
                if ((qi.getDescription() != null) && (qi.getDescription().getMediaId() != null)) {
                    PlayableItem item = mContentAdapter.findItemByGuid(qi.getDescription().getMediaId());
                    if (item != null)
                        list.add(item);
                }
            }
        }
        // setQueue returns early when the new list equals the current one, so the updateItems call
        // after it still rebuilds rows when the state has changed for another reason.
        mContentAdapter.setQueue(list);
        mContentAdapter.updateItems();
    }

    /*************************
     * Activity lifecycle
     *************************/
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // update recycler view
        mContentRecyclerView.setAdapter(null);
        // Dropping and re-setting both the adapter and a new layout manager makes the RecyclerView
        // lay out and bind all rows again for the new configuration.
        mContentRecyclerView.setLayoutManager(null);
        mContentRecyclerView.setAdapter(mContentAdapter);
        mContentRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // update other layout stuff
        updatePlayerState();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate fragment's view
        mRootView = inflater.inflate(getLayoutId(), container, false);

        // clear UI states
        clearAllUIStates();

        // close button
        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        // setup player ui
        mContentRecyclerView = mRootView.findViewById(R.id.p4p_audio_contentRecyclerView);
        // The adapter must exist before updatePlayerStateFromArguments runs below, since that
        // method does nothing while it is null.
        mContentAdapter = new ContentAdapter();
        mContentRecyclerView.setAdapter(mContentAdapter);
        mContentRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The touch helper is kept so onStartDrag can start a drag from an item's move handle; the
        // callback asks the adapter which rows may be dragged or swiped.
        mItemTouchHelper = new SimpleItemTouchHelperCallback(mContentAdapter).attach(mContentRecyclerView);

        // apply arguments
        updatePlayerStateFromArguments(getArguments());

        // update content padding
        updateContentPadding();

        // listen for layout changes
        mRootView.addOnLayoutChangeListener(this);

        // return root view
        return mRootView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Called on every root layout change; updateContentPadding itself returns early unless the
        // measured width changed.
        updateContentPadding();
    }

    @Override
    public void onResume() {
        // The three null loads below clear speed, playing flag, metadata and queue from any
        // earlier session before the media callback is registered, so old values are not shown
        // while the controller reports fresh ones.
        super.onResume();

        // reset
        loadPlaybackState(null);
        loadMetadata(null);
        loadQueue(null);

        // register media callback
        if (getActivity() != null) {
            // Registering passes this fragment as listener, so onMediaControllerCreated can replay
            // the controller's current values once a controller exists.
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }

        // register event listener
        EV.register("evAudioPlayerError", this);
        EV.register("evAudioPlayerPlaylistChanged", this);

        // update state
        if (BaseMediaBrowserService.getPlayer() != null) {
            // The full item list comes from the running player; setAllItems ignores a null or
            // empty list, so the previous items stay when no player exists.
            mContentAdapter.setAllItems(BaseMediaBrowserService.getPlayer().getAllItems());
        } else {
            mContentAdapter.setAllItems(null);
        }
        updatePlayerState();
        // Every resume leaves edit mode, which also rebinds all rows.
        updateEditState(false);

        // activate audio search receiver if FullPlayerActivity is used
        if (getFullPlayerActivity() != null) {
            // Both actions are prefixed with the host's application id, so only broadcasts
            // carrying that prefix reach this receiver; partial results and final results arrive
            // through different callbacks.
            mAudioSearchResultReceiver = new AudioSearchResultReceiver(this);
            IntentFilter filters = new IntentFilter(getFullPlayerActivity().getApplicationId() + ".audio.SEARCH_RESULT_RECEIVED");
            filters.addAction(getFullPlayerActivity().getApplicationId() + ".audio.FINAL_SEARCH_RESULT_RECEIVED");
            // Registered as exported, so broadcasts from outside this app can also be delivered to
            // the receiver.
            AppsUtil.registerReceiver(getActivity(), mAudioSearchResultReceiver,
                    filters, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister media callback
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);

        // disable audio search
        if (getFullPlayerActivity() != null) {
            // Mirrors onResume: the receiver exists only when the host is FullPlayerActivity, and
            // the field is cleared so a repeated pause does not unregister twice.
            if (mAudioSearchResultReceiver != null)
                getActivity().unregisterReceiver(mAudioSearchResultReceiver);
            mAudioSearchResultReceiver = null;
        }
    }

    public boolean onBackPressed() {
        // Returns true only when the playlist view was switched back to the normal view; the close
        // button finishes the activity on any false result.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mHidePlayer && (mediaController != null)) {
            mediaController.getTransportControls().stop();
        }
        // Leaving search returns to the playlist view with results reset to all items; clearing
        // focus lets the search field drop its focus and keyboard.
        if (mCurrentState == PlayerState.Search) {
            mCurrentState = PlayerState.Playlist;
            mContentAdapter.setSearchResults(null);
            mContentAdapter.updateItems();
            mContentRecyclerView.clearFocus();
            return false;
        } else if (mCurrentState == PlayerState.Playlist) {
            // A screen opened as a playlist has no normal view to return to, so back reports false
            // and the caller leaves.
            if (mInitAsPlaylist)
                return false;
            mCurrentState = PlayerState.Normal;
            mContentAdapter.updateItems();
            mContentRecyclerView.clearFocus();
            return true;
        } else {
            return false;
        }
    }

    /*************************
     * EV receiver
     *************************/
    @Override
    public boolean uiEvent(String operationName, Object data) {
        // Events received while the fragment is not resumed are ignored and reported as not
        // handled.
        if (!isAdded() || isRemoving() || !isResumed()) {
            // if not added or currently removing, just return false
            return false;
        }

        if (operationName.equalsIgnoreCase("evAudioPlayerError")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.p4p_audio_player_error_title).
                    setMessage(R.string.p4p_audio_player_error_message).
                    setNeutralButton(R.string.p4p_audio_player_error_button, null);
            builder.create().show();
        } else if (operationName.equalsIgnoreCase("evAudioPlayerPlaylistChanged")) {
            // A changed playlist reloads all items from the player, which also resets search
            // results to the full list, and then rebuilds the rows.
            if (BaseMediaBrowserService.getPlayer() != null) {
                mContentAdapter.setAllItems(BaseMediaBrowserService.getPlayer().getAllItems());
            } else {
                mContentAdapter.setAllItems(null);
            }
            mContentAdapter.updateItems();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            // The close button acts like back first; only when back did not switch views is the
            // activity finished.
            if (!onBackPressed()) {
                getActivity().finish();
            }
        }
    }

    /**
     * Replays the controller's current metadata, queue and playback state through the same
     * callback, so the screen is filled without waiting for the next change; metadata goes first
     * so the current guid is known when queue and state rows bind.
     */
    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // fake callback events
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
        mPlaybackCallback.onQueueChanged(mediaController.getQueue());
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // Arguments set after creation are applied at once; arguments set before the view exists
        // are applied again by onCreateView.
        super.setArguments(args);

        // apply arguments
        updatePlayerStateFromArguments(args);
    }

    @Override
    public void onSearchResultsReceived(List<String> list) {
        // keep showing the loading state while no results arrived yet
        mContentAdapter.setSearchLoading(list == null || list.size() == 0);
        mContentAdapter.setSearchResults(list);
        mContentAdapter.updateItems();
    }

    @Override
    public void onFinalSearchResultsReceived(List<String> list) {
        // Final results always end the loading state, so an empty final list shows the no-results
        // row instead of the loading text.
        mContentAdapter.setSearchLoading(false);
        mContentAdapter.setSearchResults(list);
        mContentAdapter.updateItems();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Passes the holder whose move handle was touched to the touch helper, which then moves it
        // through the adapter's onItemMove.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /***************************
     * Player state handling and Enums
     ***************************/
    public enum PlayerState {
        /**
         * Normal shows only info and player rows; Playlist and Search also show the queue and the
         * all-items section, and differ in how back behaves.
         */
        Normal,
        Playlist,
        Search
    }

    /*****************
     * ViewHolder elements.
     ****************/
    private abstract static class Row {
        /**
         * Used by the adapter as its stable id; fixed rows use one negative constant per row kind.
         */
        public abstract long getItemId();
    }

    private static class QueueHeaderRow extends Row {
        @Override
        public long getItemId() {
            return -1;
        }
    }

    private static class QueueEmptyRow extends Row {
        @Override
        public long getItemId() {
            return -3;
        }
    }

    private static class PlaylistHeaderRow extends Row {
        @Override
        public long getItemId() {
            return -2;
        }
    }

    private static class InfoRow extends Row {
        @Override
        public long getItemId() {
            return -4;
        }
    }

    private static class PlayerRow extends Row {
        @Override
        public long getItemId() {
            return -5;
        }
    }

    private static class EmptyRow extends Row {
        @Override
        public long getItemId() {
            return -6;
        }
    }

    private static class PlaylistItemRow extends Row {
        public PlayableItem item;
        public boolean draggable;

        @Override
        public long getItemId() {
            // Queue rows (draggable) shift the item's id left by one, so the same item listed in
            // both queue and all-items sections gets two ids, e.g. 7 in all items and 14 in the
            // queue.
            return draggable ? item.getItemId() << 1 : item.getItemId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PlaylistItemRow that = (PlaylistItemRow) o;

            if (draggable != that.draggable) return false;
            // Rows are equal when they wrap items with the same guid and sit in the same section.
            return item.getGuid().equals(that.item.getGuid());
        }

        @Override
        public int hashCode() {
            return item.hashCode();
        }
    }

    private abstract static class RowViewHolder extends RecyclerView.ViewHolder {
        public RowViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Hooks called by the adapter: updateState on every bind, onAttach and onDetach when the
         * row's view enters or leaves the window; the base versions do nothing.
         */
        protected void updateState() {
        }

        protected void onAttach() {
        }

        protected void onDetach() {
        }
    }

    /**
     * Row showing date line, header, title and teaser of the current metadata, plus an optional
     * compact player control that is hidden in the normal view.
     */
    public class InfoContentItemViewHolder extends RowViewHolder {
        protected TextView mDateTextView;
        protected TextView mHeaderTextView;
        protected TextView mTitleTextView;
        protected TextView mTeaserTextView;

        protected PlayerControlView mPlaylistPlayerControl;

        public InfoContentItemViewHolder(@NonNull View itemView) {
            super(itemView);

            // init views
            mDateTextView = itemView.findViewById(R.id.p4p_audio_dateTextView);
            mHeaderTextView = itemView.findViewById(R.id.p4p_audio_headerTextView);
            mTitleTextView = itemView.findViewById(R.id.p4p_audio_titleTextView);
            mTeaserTextView = itemView.findViewById(R.id.p4p_audio_teaserTextView);

            // player control
            mPlaylistPlayerControl = itemView.findViewById(R.id.p4p_audio_playlist_playerControl);
        }

        private void updatePlayerState() {
            // Outside the normal view the player row hides its own button frames, so this control
            // is shown there instead.
            if (mCurrentState == PlayerState.Normal) {
                if (mPlaylistPlayerControl != null)
                    mPlaylistPlayerControl.hide();
            } else {
                if (mPlaylistPlayerControl != null)
                    mPlaylistPlayerControl.show();
            }

            // notify the control as attached
            mPlaylistPlayerControl.onAttachedToWindow();
        }

        @Override
        protected void onAttach() {
            // A control without a player is attached to the service's player on the next message
            // loop pass; either way its visibility is then updated.
            if (mPlaylistPlayerControl.getPlayer() == null) {
                mPlaylistPlayerControl.post(() -> {
                    if (BaseMediaBrowserService.getPlayer() != null)
                        BaseMediaBrowserService.getPlayer().attachUi(mPlaylistPlayerControl);
                    updatePlayerState();
                });
            } else {
                updatePlayerState();
            }
        }

        @Override
        protected void onDetach() {
            // Detaching the UI when the row leaves the window keeps the player from driving a
            // control that is no longer shown.
            if (BaseMediaBrowserService.getPlayer() != null)
                BaseMediaBrowserService.getPlayer().detachUi(mPlaylistPlayerControl);
        }

        @Override
        protected void updateState() {
            // update content
            if ((mMetadata != null) && (mMetadata.getDescription() != null)) {
                // date
                if (mDateTextView != null) {
                    // Reads two custom metadata keys next to the standard date key to build the
                    // line above the header.
                    CharSequence dKeyRessort = mMetadata.getText("android.media.metadata.DISPLAY_RESSORT");
                    CharSequence dKeyParentName = mMetadata.getText("android.media.metadata.DISPLAY_PARENT_NAME");
                    CharSequence dKeyDate = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DATE);
                    // The date is parsed from an ISO-like text with a numeric zone and reformatted
                    // with weekday and month names in the default locale; any parse failure is
                    // swallowed and the date is left out.
                    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZ", Locale.getDefault());
                    SimpleDateFormat targetFormat = new SimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.getDefault());
                    String sDate = null;
                    if (dKeyDate != null) {
                        try {
                            sDate = targetFormat.format(sourceFormat.parse(dKeyDate.toString()));
                        } catch (Throwable ignore) {
                        }
                    }
                    // The pieces join as "D, P / R" for date D, parent name P and section R; the
                    // slash appears only when both P and R exist, and without a date the text
                    // starts with P or R.
                    String ds = sDate == null ? "" : sDate + ", ";
                    if (dKeyParentName != null)
                        ds += dKeyParentName;
                    if ((dKeyParentName != null) && (dKeyRessort != null))
                        ds += " / ";
                    if (dKeyRessort != null)
                        ds += dKeyRessort;
                    if ((ds != null) && (ds.length() > 0)) {
                        mDateTextView.setText(ds);
                    } else {
                        mDateTextView.setText(null);
                    }
                }

                // title
                if (mTitleTextView != null) {
                    // The description title is preferred; an empty one falls back to the display
                    // title key.
                    CharSequence s = mMetadata.getDescription().getTitle();
                    if ((s == null) || (s.length() == 0)) {
                        s = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                    }
                    if ((s != null) && (s.length() > 0)) {
                        // Tag-based coloring is used only when the tag resource is non-empty and a
                        // context is available; otherwise the plain text is set.
                        if (getContext() != null && getContext().getString(R.string.p4p_audio_highlighted_text_tag).length() > 0) {
                            com.obnomex.audio.utils.TextUtils.setTextWithTagColored(mTitleTextView, s.toString(),
                                    getContext().getString(R.string.p4p_audio_highlighted_text_tag),
                                    getContext().getColor(R.color.p4p_audio_highlighted_text_tintColor)
                            );

                        } else {
                            mTitleTextView.setText(s);
                        }
                    } else {
                        mTitleTextView.setText(null);
                    }
                }

                // header
                if (mHeaderTextView != null) {
                    // Header text comes from the description subtitle, falling back to the display
                    // subtitle key.
                    CharSequence s = mMetadata.getDescription().getSubtitle();
                    if ((s == null) || (s.length() == 0)) {
                        s = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                    }
                    if ((s != null) && (s.length() > 0)) {
                        mHeaderTextView.setText(s);
                    } else {
                        mHeaderTextView.setText(null);
                    }
                }

                // teaser
                if (mTeaserTextView != null) {
                    // Teaser text comes from the description text, falling back to the display
                    // description key, and gets the same tag coloring as the title.
                    CharSequence s = mMetadata.getDescription().getDescription();
                    if ((s == null) || (s.length() == 0)) {
                        s = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
                    }
                    if ((s != null) && (s.length() > 0)) {

                        if (getContext() != null && getContext().getString(R.string.p4p_audio_highlighted_text_tag).length() > 0) {
                            com.obnomex.audio.utils.TextUtils.setTextWithTagColored(mTeaserTextView, s.toString(),
                                    getContext().getString(R.string.p4p_audio_highlighted_text_tag),
                                    getContext().getColor(R.color.p4p_audio_highlighted_text_tintColor));

                        } else {
                            mTeaserTextView.setText(s);
                        }
                    } else {
                        mTeaserTextView.setText(null);
                    }
                }

            } else {
                // Without metadata all four texts are cleared, so the visibility pass below hides
                // them.
                if (mDateTextView != null)
                    mDateTextView.setText(null);
                if (mHeaderTextView != null)
                    mHeaderTextView.setText(null);
                if (mTitleTextView != null)
                    mTitleTextView.setText(null);
                if (mTeaserTextView != null)
                    mTeaserTextView.setText(null);
            }

            // content visibility
            switch (mCurrentState) {
                case Playlist:
                case Search:
                    if ((mDateTextView != null) && (mDateTextView.getText() != null) && (mDateTextView.getText().length() > 0))
                        mDateTextView.setVisibility(View.VISIBLE);
                    else if (mDateTextView != null)
                        mDateTextView.setVisibility(View.GONE);
                    // In playlist and search views the header line is never shown, whatever text
                    // it holds.
                    if (mHeaderTextView != null)
                        mHeaderTextView.setVisibility(View.GONE);
                    if ((mTitleTextView != null) && (mTitleTextView.getText() != null) && (mTitleTextView.getText().length() > 0))
                        mTitleTextView.setVisibility(View.VISIBLE);
                    else if (mTitleTextView != null)
                        mTitleTextView.setVisibility(View.GONE);
                    if ((mTeaserTextView != null) && (mTeaserTextView.getText() != null) && (mTeaserTextView.getText().length() > 0))
                        mTeaserTextView.setVisibility(View.GONE);
                    else if (mTeaserTextView != null)
                        mTeaserTextView.setVisibility(View.GONE);
                    break;
                // The normal view shows each of the four texts exactly when it is non-empty.
                case Normal:
                    if ((mDateTextView != null) && (mDateTextView.getText() != null) && (mDateTextView.getText().length() > 0))
                        mDateTextView.setVisibility(View.VISIBLE);
                    else if (mDateTextView != null)
                        mDateTextView.setVisibility(View.GONE);
                    if ((mHeaderTextView != null) && (mHeaderTextView.getText() != null) && (mHeaderTextView.getText().length() > 0))
                        mHeaderTextView.setVisibility(View.VISIBLE);
                    else if (mHeaderTextView != null)
                        mHeaderTextView.setVisibility(View.GONE);
                    if ((mTitleTextView != null) && (mTitleTextView.getText() != null) && (mTitleTextView.getText().length() > 0))
                        mTitleTextView.setVisibility(View.VISIBLE);
                    else if (mTitleTextView != null)
                        mTitleTextView.setVisibility(View.GONE);
                    if ((mTeaserTextView != null) && (mTeaserTextView.getText() != null) && (mTeaserTextView.getText().length() > 0))
                        mTeaserTextView.setVisibility(View.VISIBLE);
                    else if (mTeaserTextView != null)
                        mTeaserTextView.setVisibility(View.GONE);
                    break;
            }

            // update player state
            updatePlayerState();
        }
    }

    /**
     * The big player row: seek and transport control, play and pause buttons, a speed button
     * opening a dialog, and a button switching to the playlist view.
     */
    public class PlayerItemViewHolder extends RowViewHolder implements View.OnClickListener {
        protected View mPlaylistButton;
        protected View mPlaybackSpeedButton;
        protected TextView mPlaybackSpeedTextView;
        protected PlayerControlView mPlayerControl;
        protected View mPlayerProgressFrame;
        protected View mPlayerButtonFrame;
        protected View mPlayerBottomButtonFrame;
        protected View mPlayButton;
        protected View mPauseButton;

        public PlayerItemViewHolder(@NonNull View itemView) {
            super(itemView);

            // init views
            mPlaylistButton = itemView.findViewById(R.id.p4p_audio_playlistButton);
            mPlaylistButton.setOnClickListener(this);
            mPlaybackSpeedButton = itemView.findViewById(R.id.p4p_audio_playbackRateButton);
            mPlaybackSpeedButton.setOnClickListener(this);
            mPlaybackSpeedTextView = itemView.findViewById(R.id.p4p_audio_playbackRateValueTextView);
            mPlayerControl = itemView.findViewById(R.id.p4p_audio_playerControl);
            mPlayerProgressFrame = itemView.findViewById(R.id.exo_progress_layout);
            mPlayerButtonFrame = itemView.findViewById(R.id.exo_buttons_layout);
            mPlayerBottomButtonFrame = itemView.findViewById(R.id.exo_playback_layout);

            // play buttons
            mPlayButton = itemView.findViewById(R.id.p4p_audio_playButton);
            mPlayButton.setOnClickListener(this);
            mPauseButton = itemView.findViewById(R.id.p4p_audio_pauseButton);
            mPauseButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Play and pause go straight to the activity's media controller; the button states are
            // later corrected through playback state callbacks and rebinding.
            if (v == mPlaybackSpeedButton) {
                PlayerSpeedFragment fragment = new PlayerSpeedFragment();
                fragment.show(getActivity().getSupportFragmentManager(), "playerSpeedDialog");
            } else if (v == mPlaylistButton) {
                // Switching to the playlist view rebuilds the rows, which adds the queue and
                // all-items sections below this row.
                mCurrentState = PlayerState.Playlist;
                mContentAdapter.updateItems();
            } else if (v == mPauseButton) {
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
            } else if (v == mPlayButton) {
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
            }
        }

        private void updatePlayerState() {
            // update views based on state
            switch (mCurrentState) {
                // In playlist and search views only the progress frame remains, since the compact
                // control in the info row carries the buttons there.
                case Normal:
                    if (mPlayerProgressFrame != null) {
                        mPlayerProgressFrame.setVisibility(View.VISIBLE);
                    }
                    if (mPlayerButtonFrame != null) {
                        mPlayerButtonFrame.setVisibility(View.VISIBLE);
                    }
                    if (mPlayerBottomButtonFrame != null) {
                        mPlayerBottomButtonFrame.setVisibility(View.VISIBLE);
                    }
                    break;
                case Playlist:
                case Search:
                    if (mPlayerProgressFrame != null) {
                        mPlayerProgressFrame.setVisibility(View.VISIBLE);
                    }
                    if (mPlayerButtonFrame != null) {
                        mPlayerButtonFrame.setVisibility(View.GONE);
                    }
                    if (mPlayerBottomButtonFrame != null) {
                        mPlayerBottomButtonFrame.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        private void updatePlayingState(boolean playing) {
            // INVISIBLE rather than GONE keeps both buttons' space, so swapping them does not
            // shift the layout.
            mPlayButton.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
            mPauseButton.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        }

        private void updateSpeedText(float speed) {
            // The label table and supported speed array are expected to line up by index; the
            // index of the exactly matching speed picks the label, e.g. speeds {0.5, 1, 1.5} with
            // speed 1 give index 1.
            String[] valueTable = getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
            float[] speedArray = AudioPlayer.getSupportedSpeed(getContext());
            int idx;
            for (idx = 0; idx < speedArray.length; idx++) {
                if (speedArray[idx] == speed)
                    break;
            }
            // A speed with no exact match leaves idx at the array length, so the default speed's
            // label is shown instead.
            if ((idx < 0) || (idx >= valueTable.length))
                idx = AudioPlayer.getDefaultSpeedIndex(getContext());
            mPlaybackSpeedTextView.setText(valueTable[idx]);
        }

        @Override
        protected void onAttach() {
            // Same deferred attach as the info row; after attaching, the whole row state is
            // refreshed.
            if (mPlayerControl.getPlayer() == null) {
                mPlayerControl.post(() -> {
                    if (BaseMediaBrowserService.getPlayer() != null)
                        BaseMediaBrowserService.getPlayer().attachUi(mPlayerControl);
                    updateState();
                });
            } else {
                updateState();
            }
        }

        @Override
        protected void onDetach() {
            if (BaseMediaBrowserService.getPlayer() != null)
                BaseMediaBrowserService.getPlayer().detachUi(mPlayerControl);
        }

        /**
         * The control is hidden while no metadata is known; the play and pause buttons follow the
         * player's own isPlaying value rather than the fragment's playing flag.
         */
        @Override
        protected void updateState() {
            // hide or show the control based on state
            if (mMetadata == null) {
                mPlayerControl.hide();
            } else {
                mPlayerControl.show();
            }

            // update speed
            updateSpeedText(mPlaybackSpeed);

            // update view based on layout
            updatePlayerState();

            // update playing state
            if (BaseMediaBrowserService.getPlayer() != null)
                updatePlayingState(BaseMediaBrowserService.getPlayer().isPlaying());
        }
    }

    /**
     * Base for section headers that show the summed length of a list of items in a duration text
     * view, hidden when the sum is zero.
     */
    private abstract class DurationHeaderViewHolder extends RowViewHolder {
        protected TextView durationView;

        public void bindDuration(List items) {
            // Item lengths are treated as seconds and null entries are skipped.
            long totalDuration = 0;
            if (items != null) {
                for (PlayableItem item : (List<PlayableItem>) items) {
                    if (item != null) {
                        totalDuration += item.getLength();
                    }
                }
            }
            if (totalDuration > 0) {
                // Example of the split: 3725 s gives 62 minutes, so hours = 1, minutes = (3725 -
                // 3600) / 60 = 2 and seconds = 3725 - 3720 = 5; 185 s stays below an hour and
                // gives 3 minutes and 5 seconds.
                long minutes = TimeUnit.SECONDS.toMinutes(totalDuration);
                if (minutes >= 60) {
                    long hours = TimeUnit.SECONDS.toHours(totalDuration);
                    minutes = totalDuration - TimeUnit.HOURS.toSeconds(hours);
                    minutes = TimeUnit.SECONDS.toMinutes(minutes);
                    long remainSeconds = totalDuration - (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes));
                    durationView.setText(getString(R.string.p4p_audio_playlist_duration_hours, hours, minutes, remainSeconds));
                } else {
                    long remainSeconds = totalDuration - TimeUnit.MINUTES.toSeconds(minutes);
                    durationView.setText(getString(R.string.p4p_audio_playlist_duration, minutes, remainSeconds));
                }
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setText(null);
                durationView.setVisibility(View.GONE);
            }
        }

        public DurationHeaderViewHolder(View itemView) {
            super(itemView);

            // init views
            durationView = itemView.findViewById(R.id.p4p_audio_playlist_playlistDurationTxt);
        }
    }

    /**
     * Queue section header: shows the queue duration and runs edit mode, in which queue items are
     * ticked and then removed through the media controller.
     */
    private class QueueHeaderViewHolder extends DurationHeaderViewHolder implements View.OnClickListener {
        protected View editButton;
        protected View editLayout;
        protected View cancelButton;
        protected View doneButton;
        protected View selectAllButton;
        protected View deselectAllButton;

        @Override
        public void bindDuration(List items) {
            super.bindDuration(items);

            if ((items != null) && (items.size() > 0)) {
                // All items count as selected when the selection size equals the queue size; then
                // only deselect-all is visible, otherwise only select-all.
                boolean allItemsSelected = mEditItems.size() == items.size();
                selectAllButton.setVisibility(allItemsSelected ? View.INVISIBLE : View.VISIBLE);
                deselectAllButton.setVisibility(allItemsSelected ? View.VISIBLE : View.INVISIBLE);
                editButton.setEnabled(true);
                if (isEditState()) {
                    editLayout.setVisibility(View.VISIBLE);
                    doneButton.setEnabled(mEditItems.size() > 0);
                } else {
                    editLayout.setVisibility(View.GONE);
                }
            } else {
                editButton.setEnabled(false);
                editLayout.setVisibility(View.GONE);
            }
        }

        public QueueHeaderViewHolder(View itemView) {
            super(itemView);

            // init views
            editButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditBtn);
            editButton.setOnClickListener(this);
            editLayout = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditLayout);
            cancelButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditCancelBtn);
            cancelButton.setOnClickListener(this);
            doneButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditDoneBtn);
            doneButton.setOnClickListener(this);
            selectAllButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditSelectAllBtn);
            selectAllButton.setOnClickListener(this);
            deselectAllButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditDeselectAllBtn);
            deselectAllButton.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (v == editButton) {
                // Entering or cancelling edit mode starts from an empty selection.
                mEditItems.clear();
                updateEditState(true);
            } else if (v == cancelButton) {
                mEditItems.clear();
                updateEditState(false);
            } else if (v == doneButton) {
                // Each ticked item is removed from the controller's queue by guid; the rows change
                // only once the controller reports the new queue through onQueueChanged.
                final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                if (mediaController != null) {
                    for (PlayableItem item : mEditItems) {
                        mediaController.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId(item.getGuid()).build());
                    }
                }
                updateEditState(false);
            } else if ((v == selectAllButton) || (v == deselectAllButton)) {
                // Select-all copies the whole current queue into the selection; deselect-all
                // leaves it empty; both stay in edit mode and rebind all rows.
                boolean all = v == selectAllButton;
                mEditItems.clear();
                if (all) {
                    mEditItems.addAll(mContentAdapter.getQueue());
                }
                updateEditState(true);
                mContentAdapter.notifyDataSetChanged();
                selectAllButton.setVisibility(all ? View.INVISIBLE : View.VISIBLE);
                deselectAllButton.setVisibility(all ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * All-items section header holding the search field; its text changes, editor action, focus
     * and clear button drive search requests and the switch into the search state.
     */
    private class SearchHeaderViewHolder extends DurationHeaderViewHolder implements
            TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher, View.OnClickListener {
        /**
         * Last query sent or scheduled; an identical query is not requested again until this is
         * reset.
         */
        private String lastQuery = null;
        /**
         * Used to delay search requests so that fast typing sends only the last query.
         */
        private Handler handler = new Handler();
        protected EditText searchEdit;
        protected Button clearButton;

        public SearchHeaderViewHolder(View itemView) {
            super(itemView);

            // init views
            searchEdit = itemView.findViewById(R.id.p4p_audio_playlist_allItems_searchEditText);
            // Restores text saved in the shared UI state map when the holder is recreated, e.g.
            // after rows are rebuilt.
            if (getUIState("UI_HEADER_SEARCH_EDIT") != null)
                searchEdit.setText(getUIState("UI_HEADER_SEARCH_EDIT"));
            // Listeners are added after the restore, so putting the saved text back does not start
            // a new search.
            searchEdit.setOnEditorActionListener(this);
            searchEdit.setOnFocusChangeListener(this);
            searchEdit.addTextChangedListener(this);
            clearButton = itemView.findViewById(R.id.p4p_audio_playlist_allItems_searchClearButton);
            clearButton.setOnClickListener(this);
        }

        private void hideKeyboard(View view, boolean resetFocus) {
            // Hides the soft keyboard for the view's window and optionally drops the view's focus.
            final InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (resetFocus) {
                view.clearFocus();
            }
        }

        /**
         * Starts the search service for the given phrase.
         */
        private void startSearchService(FullPlayerActivity fullPlayerActivity, String queryString) {

            // The search is a service intent to the host's browser service, with an action
            // prefixed by the application id and the phrase as extra; when items exist, the parent
            // id of the first item is added as the document id.
            Intent intent = new Intent(fullPlayerActivity, fullPlayerActivity.getBrowserServiceClass());
            intent.setAction(fullPlayerActivity.getApplicationId() + ".mediabrowser.action.SEARCH");
            intent.putExtra("searchPhrase", queryString);

            // set doc id of the first listed item
            if ((mContentAdapter != null) && (mContentAdapter.allItems != null) && mContentAdapter.allItems.size() > 0)
                intent.putExtra("searchDocumentId", ((PlayableItem) mContentAdapter.allItems.get(0)).getParentId());
            fullPlayerActivity.startService(intent);
        }

        private boolean requestSearch(String queryString) {
            // Returns false only without a FullPlayerActivity host; a repeated query returns true
            // without a new request.
            FullPlayerActivity fullPlayerActivity = getFullPlayerActivity();
            if (fullPlayerActivity == null)
                return false;

            // skip if already loaded
            if ((lastQuery != null) && lastQuery.equals(queryString))
                return true;

            // search
            mContentAdapter.setSearchLoading(true);
            // The loading state is set before the delay, so the empty row shows the loading text
            // at once.
            lastQuery = queryString;
            // Dropping pending callbacks cancels a search scheduled less than 300 ms ago, so only
            // the newest query starts the service.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> startSearchService(fullPlayerActivity, queryString), 300);
            return true;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Pressing the keyboard action hides the keyboard, clears focus and requests the
            // field's current text, even with fewer than three characters.
            String query = v.getText().toString();
            hideKeyboard(searchEdit, true);
            return requestSearch(query);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == searchEdit) {
                if (hasFocus) {
                    // Focusing the field enters the search state once: results reset to all items,
                    // rows rebuild, and after one second the list scrolls to this header so the
                    // results sit below the field.
                    if (mCurrentState != PlayerState.Search) {
                        mCurrentState = PlayerState.Search;
                        mContentAdapter.setSearchResults(null);
                        mContentAdapter.updateItems();
                        mContentRecyclerView.postDelayed(() -> {
                            int headerIndex = mContentAdapter.findPlaylistHeaderPosition();
                            mContentRecyclerView.smoothScrollToPosition(headerIndex);
                        }, 1000);
                    }
                }
                // Losing focus only hides the keyboard; the search state stays until back is
                // pressed.
                if (!hasFocus) {
                    hideKeyboard(searchEdit, false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore
        }

        @Override
        public void afterTextChanged(Editable s) {
            // One or two characters trigger nothing and keep lastQuery. Only texts of three or
            // more characters are saved and searched. An emptied field resets lastQuery and the
            // saved text.
            if ((s == null) || (s.length() == 0)) {
                // skip
                lastQuery = null;
                // Emptying the field forgets the last query and the saved text, so the same query
                // typed again is requested anew.
                removeUIState("UI_HEADER_SEARCH_EDIT");
            } else if (s.length() < 3) {
                // skip
            } else {
                // Texts of three or more characters are saved first, so a recreated holder
                // restores the text that was last searched.
                String query = s.toString();
                saveUIState("UI_HEADER_SEARCH_EDIT", query);
                requestSearch(query);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                // Hiding the keyboard through the current focus may throw when nothing has focus;
                // that case is swallowed.
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Throwable ignore) {
                }
                // Clearing the text fires afterTextChanged, which also removes the saved text;
                // results then reset to all items while the search state itself is kept.
                searchEdit.setText(null);
                searchEdit.clearFocus();
                lastQuery = null;
                mContentAdapter.setSearchResults(null);
                mContentAdapter.updateItems();
            }
        }

        @Override
        protected void onDetach() {
            super.onDetach();

            // When the row leaves the window the keyboard is hidden and the field's focus dropped,
            // so no hidden field keeps input focus; failures while hiding are swallowed.
            try {
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Throwable ignore) {
            }
            if (searchEdit.isFocused())
                searchEdit.clearFocus();
        }
    }

    /**
     * Row shown when the queue has no items; it has no data to bind.
     */
    private class QueueEmptyViewHolder extends RowViewHolder {
        public QueueEmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SearchEmptyViewHolder extends RowViewHolder {
        private TextView titleView;

        /**
         * Shows the loading text while a search is pending and the no-results text otherwise.
         */
        public void showSearchState(boolean searchLoading) {
            // init values
            if (searchLoading) {
                titleView.setText(R.string.p4p_audio_search_loading);
            } else {
                titleView.setText(R.string.p4p_audio_search_no_results);
            }
        }

        public SearchEmptyViewHolder(View itemView) {
            super(itemView);

            // init views
            titleView = itemView.findViewById(R.id.p4p_audio_titleTextView);
        }
    }

    /**
     * Row for one item, used both in the queue section (draggable, with move handle and edit
     * marks) and in the all-items section (with add and added icons).
     */
    private class PlaylistItemViewHolder extends RowViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
        protected View addedIcon;
        protected View addIcon;
        protected View playButton;
        protected View pauseButton;
        protected View moveHandle;
        protected View deleteMark;
        protected TextView titleView;
        protected TextView durationView;
        protected TextView ressortView;
        private PlayableItem item;

        public PlaylistItemViewHolder(View itemView) {
            super(itemView);

            // listen to clicks
            itemView.setOnClickListener(this);

            // init views
            titleView = itemView.findViewById(R.id.p4p_audio_item_titleTextView);
            durationView = itemView.findViewById(R.id.p4p_audio_item_durationTextView);
            ressortView = itemView.findViewById(R.id.p4p_audio_item_ressortTextView);
            addedIcon = itemView.findViewById(R.id.p4p_audio_item_addedIcon);
            addedIcon.setOnClickListener(this);
            addIcon = itemView.findViewById(R.id.p4p_audio_item_addIcon);
            addIcon.setOnClickListener(this);
            moveHandle = itemView.findViewById(R.id.p4p_audio_item_moveHandle);
            // Touching the handle starts a drag at once, without the long press the touch helper
            // would otherwise need.
            moveHandle.setOnTouchListener((v, event) -> {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    onStartDrag(this);
                }
                // Returning false leaves the touch event to the handle's other handling.
                return false;
            });
            playButton = itemView.findViewById(R.id.p4p_audio_playButton);
            playButton.setOnClickListener(this);
            pauseButton = itemView.findViewById(R.id.p4p_audio_pauseButton);
            pauseButton.setOnClickListener(this);
            deleteMark = itemView.findViewById(R.id.p4p_audio_deleteMark);
            deleteMark.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // redirect to playButton
            if (v == itemView) {
                // A tap on the row acts like a tap on whichever control is visible, checked in the
                // order delete mark, play, pause, so edit mode taps tick items rather than start
                // playback.
                if ((deleteMark.getVisibility() == View.VISIBLE))
                    v = deleteMark;
                else if ((playButton.getVisibility() == View.VISIBLE))
                    v = playButton;
                else if ((pauseButton.getVisibility() == View.VISIBLE))
                    v = pauseButton;
            }

            // handle clicks
            if (v == playButton) {
                // Plays this item by guid with an extra flag for the service; the queue and
                // playing state come back through the controller callbacks.
                Bundle extras = new Bundle();
                extras.putBoolean("playback_clear_from_queue", true);
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(item.getGuid(), extras);
            } else if (v == pauseButton) {
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
            } else if (v == addIcon) {
                // Adding and removing only send the guid to the controller; the icons switch once
                // the changed queue is loaded again.
                MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder().setMediaId(item.getGuid()).build();
                MediaControllerCompat.getMediaController(getActivity()).addQueueItem(desc);
            } else if (v == addedIcon) {
                MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder().setMediaId(item.getGuid()).build();
                MediaControllerCompat.getMediaController(getActivity()).removeQueueItem(desc);
            } else if (v == deleteMark) {
                // Toggles the item in the shared edit selection and rebinds all rows, so the queue
                // header can update its select-all and done buttons.
                if (mEditItems.contains(item)) {
                    mEditItems.remove(item);
                    deleteMark.setActivated(false);
                } else {
                    mEditItems.add(item);
                    deleteMark.setActivated(true);
                }
                mContentAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The removeButton flag is the row's draggable flag, so it is true only for queue rows; a
         * null item clears the texts.
         */
        public void bind(PlayableItem item, boolean removeButton) {
            // init values
            this.item = item;
            boolean playing = false;
            if (this.item != null) {
                // init title
                if ((item.getTitle() != null) && (item.getTitle().length() > 0)) {
                    String title = item.getTitle().toString();
                    // HTML tags are stripped from the title; an item without a title shows a
                    // section-based text, or nothing when it has no section either.
                    title = TextUtils.removeHtmlTags(title);
                    titleView.setText(title);
                } else {
                    String s = null;
                    if ((item.getRessort() != null) && (item.getRessort().length() > 0))
                        s = getString(R.string.p4p_audio_title_from_ressort, item.getRessort());
                    titleView.setText(s);
                }

                // init item details
                long minutes = TimeUnit.SECONDS.toMinutes(item.getLength());
                // Splits the length in seconds into minutes and seconds, e.g. 125 s gives 2
                // minutes and 125 - 120 = 5 seconds.
                long seconds = minutes * 60;
                long remainSeconds = item.getLength() - seconds;
                durationView.setText(getString(R.string.p4p_audio_playlist_duration, minutes, remainSeconds));
                ressortView.setText(item.getRessort());

                // update icons
                if ((mCurrentGuid != null) && (mCurrentGuid.equalsIgnoreCase(item.getGuid()))) {
                    // Only the item matching the current media guid, case-insensitively, can show
                    // the pause button, and only while the fragment's playing flag is set.
                    playing = mIsPlaying;
                }
            } else {
                titleView.setText(null);
                durationView.setText(null);
                ressortView.setText(null);
            }

            // update visibility based on state
            if (removeButton) {
                // Queue rows show the move handle and hide both add icons; in edit mode they swap
                // play and pause for the delete mark.
                boolean editState = isEditState();
                moveHandle.setVisibility(View.VISIBLE);
                addedIcon.setVisibility(View.INVISIBLE);
                addIcon.setVisibility(View.INVISIBLE);
                updateButtonVisibility(editState, playing);
            } else {
                // All-items rows never enter edit mode; the move handle is hidden before the add
                // buttons are updated, which the check inside that method relies on.
                moveHandle.setVisibility(View.INVISIBLE);
                updateAddRemoveButtons();
                updateButtonVisibility(false, playing);
            }
        }

        private void updateButtonVisibility(boolean editState, boolean playing) {
            // The delete mark is activated for items already in the edit selection, so ticks
            // survive rebinding.
            if (editState) {
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                deleteMark.setVisibility(View.VISIBLE);
                deleteMark.setActivated(mEditItems.contains(item));
            } else {
                playButton.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
                pauseButton.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
                deleteMark.setVisibility(View.INVISIBLE);
            }
        }

        private void updateAddRemoveButtons() {
            // Queue rows are recognized by their visible move handle and keep both add icons
            // hidden.
            if (moveHandle.getVisibility() == View.VISIBLE)
                return;

            // check if contained in queue
            boolean isQueued = mContentAdapter.getQueue().contains(item);

            // update views
            addedIcon.setVisibility(isQueued ? View.VISIBLE : View.INVISIBLE);
            addIcon.setVisibility(isQueued ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /**
     * Builds and holds the row list: fixed rows plus item rows wrapped from the queue and from the
     * search results, with view types equal to layout ids and stable ids from each row.
     */
    private class ContentAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
        /**
         * Items of the controller's queue, in queue order, as matched in allItems by loadQueue.
         */
        private final List queue = new ArrayList();
        /**
         * Every item the player offers; source for queue lookups and for search results.
         */
        private final List allItems = new ArrayList<>();
        /**
         * Items shown in the all-items section: all items when no search result list is set,
         * otherwise the matches in result order.
         */
        private final List searchResults = new ArrayList<>();
        /**
         * Rows currently shown; replaced by updateItems and reordered or shortened by drags and
         * swipes.
         */
        private final List rows = new ArrayList<>();
        /**
         * Decides whether the empty search row shows loading or no results.
         */
        private boolean searchLoading = false;

        /**
         * Stable ids let the RecyclerView keep and animate rows across notifyDataSetChanged calls.
         */
        public ContentAdapter() {
            // assign values
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int pos) {
            // The view type is the layout resource of the row's kind; positions outside the row
            // list give -1.
            if ((pos < 0) || (pos >= rows.size()))
                return -1;
            final Object row = rows.get(pos);
            if (row instanceof QueueHeaderRow)
                return R.layout.p4p_audio_playlist_queue_header_item;
            if (row instanceof QueueEmptyRow)
                return R.layout.p4p_audio_playlist_queue_empty_item;
            if (row instanceof PlaylistHeaderRow)
                return R.layout.p4p_audio_playlist_header_item;
            if (row instanceof PlaylistItemRow)
                return R.layout.p4p_audio_playlist_item;
            if (row instanceof PlayerRow)
                return R.layout.p4p_audio_full_player_item;
            if (row instanceof InfoRow)
                return R.layout.p4p_audio_full_info_item;
            if (row instanceof EmptyRow)
                return R.layout.p4p_audio_empty_item;

            // fallback
            return -1;
        }

        /**
         * The view type is inflated directly as the layout, and the holder class is chosen from
         * it; the all-items header gets the search holder and the empty row gets the search empty
         * holder.
         */
        @NonNull
        @Override
        public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.p4p_audio_playlist_queue_empty_item)
                return new QueueEmptyViewHolder(view);
            if (viewType == R.layout.p4p_audio_playlist_queue_header_item)
                return new QueueHeaderViewHolder(view);
            if (viewType == R.layout.p4p_audio_playlist_header_item)
                return new SearchHeaderViewHolder(view);
            if (viewType == R.layout.p4p_audio_full_player_item)
                return new PlayerItemViewHolder(view);
            if (viewType == R.layout.p4p_audio_full_info_item)
                return new InfoContentItemViewHolder(view);
            if (viewType == R.layout.p4p_audio_empty_item)
                return new SearchEmptyViewHolder(view);
            // Any other type, in practice the playlist item layout, gets an item holder.
            return new PlaylistItemViewHolder(view);
        }

        /**
         * Wraps each item in a row carrying the section flag; the items list must not be null.
         */
        private List wrapItems(List items, boolean draggable) {
            // init list
            List list = new ArrayList(items.size());
            for (PlayableItem item :
                    (List<PlayableItem>) items) {
                PlaylistItemRow row = new PlaylistItemRow();
                row.item = item;
                row.draggable = draggable;
                list.add(row);
            }
            return list;
        }

        /**
         * When the last row is the player row, as in the normal view with the player shown, its
         * minimum height is raised after 200 ms to reach the bottom of the list; other rows are
         * reset to 0 so reused views do not keep that height.
         */
        private void applyLastItemPadding(final RowViewHolder holder, int position) {
            final View v = holder.itemView;
            if (((getItemCount() - 1) == position) && (holder instanceof PlayerItemViewHolder)) {
                mContentRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int padding = 0;
                        // Space between the row's bottom and the list's bottom, added to the row
                        // height; e.g. a 1600 px list with a 400 px row ending at 1200 gives a
                        // minimum height of 800.
                        int h = mContentRecyclerView.getMeasuredHeight() - v.getBottom();
                        if (h >= 0)
                            padding = v.getHeight() + h;

                        if (v.getMinimumHeight() != padding)
                            v.setMinimumHeight(padding);
                    }
                }, 200);
            } else if (v.getMinimumHeight() != 0) {
                v.setMinimumHeight(0);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every holder here is a RowViewHolder, so the cast holds for all view types this
            // adapter creates.
            bindRow((RowViewHolder) holder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Attach and detach are forwarded so holders with player controls can attach and
            // detach the player's UI.
            onRowAttached((RowViewHolder) holder);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            onRowDetached((RowViewHolder) holder);
        }

        /**
         * updateState runs first for every holder; item and header holders then bind their own
         * data from the row list or the adapter's lists.
         */
        public void bindRow(@NonNull RowViewHolder holder, int position) {
            // bind data
            holder.updateState();
            // An item holder at this position implies a PlaylistItemRow there, since only that row
            // kind maps to the item layout.
            if (holder instanceof PlaylistItemViewHolder) {
                PlaylistItemRow row = (PlaylistItemRow) rows.get(position);
                ((PlaylistItemViewHolder) holder).bind(row.item, row.draggable);
            } else if (holder instanceof QueueHeaderViewHolder) {
                ((QueueHeaderViewHolder) holder).bindDuration(queue);
            } else if (holder instanceof SearchHeaderViewHolder) {
                ((SearchHeaderViewHolder) holder).bindDuration(searchResults);
            } else if (holder instanceof SearchEmptyViewHolder) {
                ((SearchEmptyViewHolder) holder).showSearchState(searchLoading);
            }

            // apply last row padding
            applyLastItemPadding(holder, position);
        }

        public void onRowAttached(RowViewHolder holder) {
            // The adapter's base attach callback is invoked before the holder's own hook.
            super.onViewAttachedToWindow(holder);

            // notify the holder
            holder.onAttach();
        }

        public void onRowDetached(RowViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            // notify the holder
            holder.onDetach();
        }

        /**
         * A swipe removes the queue row locally at once and asks the controller to drop the item;
         * non-queue rows are ignored.
         */
        @Override
        public void onItemDismiss(int position) {
            // verify position
            if (!canDragOrSwipe(position))
                return;

            // remove from queue
            PlaylistItemRow row = (PlaylistItemRow) rows.remove(position);
            // The queue list itself keeps the item until the controller's new queue is loaded.
            notifyItemRemoved(position);
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder().setMediaId(
                    row.item.getGuid()).build();
            MediaControllerCompat.getMediaController(getActivity()).removeQueueItem(desc);
        }

        /**
         * Moves a queue row one step at a time, mirroring each swap in the queue list, then tells
         * the controller the item's new queue index.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // verify position
            if (!canDragOrSwipe(fromPosition))
                return;
            if (!canDragOrSwipe(toPosition))
                return;

            // move queue
            int queuePos = 0;
            // The first item row is the first queue row, since the queue section precedes
            // all-items rows; subtracting its position turns row positions into queue indexes.
            while (queuePos < rows.size()) {
                if (rows.get(queuePos) instanceof PlaylistItemRow)
                    break;
                queuePos++;
            }

            // swap from position to target position
            PlaylistItemRow playableItem = (PlaylistItemRow) rows.get(fromPosition);
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(rows, i, i + 1);
                    // Example: rows Info, Player, QueueHeader, A, B, C give a first queue row at
                    // 3; moving 3 to 5 swaps rows 3 and 4, then 4 and 5, and queue indexes 0 and
                    // 1, then 1 and 2, leaving B, C, A.
                    Collections.swap(queue, i - queuePos, i + 1 - queuePos);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(rows, i, i - 1);
                    Collections.swap(queue, i - queuePos, i - 1 - queuePos);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder().setMediaId(playableItem.item.getGuid()).build();
            // Adding the item again at the queue index tells the controller where it now belongs;
            // in the example A is sent with index 2.
            MediaControllerCompat.getMediaController(getActivity()).addQueueItem(desc, toPosition - queuePos);
        }

        @Override
        public boolean canDragOrSwipe(int pos) {
            if ((pos < 0) || (pos >= rows.size()))
                return false;

            Row row = (Row) rows.get(pos);
            return row instanceof PlaylistItemRow && ((PlaylistItemRow) row).draggable;
        }

        @Override
        public Context getContext() {
            return FullPlayerFragment.this.getContext();
        }

        @Override
        public RecyclerView getRecyclerView() {
            return mContentRecyclerView;
        }

        /**
         * A null or empty list keeps the previous allItems. Past the equality check,
         * the search results are reset to allItems in every case. Rows are not rebuilt here;
         * callers call updateItems.
         */
        public void setAllItems(List items) {
            // An equal list, including an equal copy, changes nothing, not even the search
            // results.
            if (allItems.equals(items))
                return;

            // update queue
            if ((items != null) && (items.size() > 0)) {
                allItems.clear();
                allItems.addAll(items);
            }

            // clear search results
            setSearchResults(null);
        }

        public void setQueue(List items) {
            // An equal list keeps the rows as they are; a null or empty list empties the queue and
            // rebuilds the rows.
            if (queue.equals(items))
                return;

            // update queue
            queue.clear();
            if ((items != null) && (items.size() > 0)) {
                queue.addAll(items);
            }

            // update
            updateItems();
        }

        /**
         * A null list shows every item; otherwise each result guid takes the first item with
         * exactly that guid, so order follows the results and unmatched guids are dropped, e.g.
         * results b, x, a over items a, b give b, a.
         */
        public void setSearchResults(List resultPhraseList) {
            // clear search results
            searchResults.clear();

            // apply search results
            if (resultPhraseList == null) {
                searchResults.addAll(allItems);
            } else {
                for (String phrase : (List<String>) resultPhraseList) {
                    for (PlayableItem item : (List<PlayableItem>) allItems) {
                        if (item.getGuid().equals(phrase)) {
                            searchResults.add(item);
                            break;
                        }
                    }
                }
            }
        }

        public void setSearchLoading(boolean loading) {
            // Rows are rebound only when the flag actually changes.
            if (searchLoading != loading) {
                searchLoading = loading;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public long getItemId(int position) {
            // Out of range positions get id 0.
            if ((position < 0) || (position >= rows.size()))
                return 0;
            return ((Row) rows.get(position)).getItemId();
        }

        /**
         * Returns the adapter's own list, so changes through it alter the queue shown by the next
         * rebuild.
         */
        public List getQueue() {
            return queue;
        }

        public int findPlaylistHeaderPosition() {
            // Position of the all-items header, or -1 when that section is not shown.
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) instanceof PlaylistHeaderRow)
                    return i;
            }
            return -1;
        }

        /**
         * Guids match case-insensitively; a null guid or no match gives null.
         */
        public PlayableItem findItemByGuid(String guid) {
            if (guid == null)
                return null;
            for (PlayableItem item : (List<PlayableItem>) allItems) {
                if ((item.getGuid() != null) && (guid.equalsIgnoreCase(item.getGuid())))
                    return item;
            }
            return null;
        }

        /**
         * Rebuilds the row list from state: info and player rows unless hidden; outside the normal
         * view a queue header with queue rows or an empty row; then, if items exist and the
         * section is not hidden, the all-items header with search result rows or an empty row.
         */
        @SuppressWarnings("unchecked")
        public synchronized void updateItems() {
            // clear current items
            rows.clear();

            // With the player hidden in the normal view no rows remain at all.
            if (!mHidePlayer) {
                // add info row
                rows.add(new InfoRow());

                // add player row
                rows.add(new PlayerRow());
            }

            // The queue and all-items sections appear only in the playlist and search views.
            if (mCurrentState != PlayerState.Normal) {
                // add queue header row
                rows.add(new QueueHeaderRow());

                // add queue rows
                if (queue.size() == 0) {
                    // An empty queue is shown as a single placeholder row under its header.
                    rows.add(new QueueEmptyRow());
                } else {
                    List list = wrapItems(queue, true);
                    rows.addAll(list);
                }

                // The all-items header holds the search field, so without any items there is no
                // search either.
                if ((allItems != null) && (allItems.size() > 0) && !mHideAllArticlesSection) {
                    // add playlist header row
                    rows.add(new PlaylistHeaderRow());

                    // add playlist rows
                    List list = wrapItems(searchResults, false);
                    rows.addAll(list);

                    // if no items present
                    if (searchResults.size() == 0)
                        rows.add(new EmptyRow());
                }
            }

            // update recycler view
            notifyDataSetChanged();
        }
    }
}
