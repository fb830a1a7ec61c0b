/*
 * Runs audio playback as an Android media browser service around one static AudioPlayer, a
 * MediaSessionCompat and a foreground media notification. onCreate builds the player if none
 * exists, registers for the player's EV events, creates the session and its callback handler, and
 * publishes the session token. Later player events arrive through uiEvent and drive the foreground
 * notification, the session's playback state and the search-result broadcasts, while
 * onStartCommand turns action intents into transport-control calls. Subclasses supply the
 * activity, the dismiss receiver and the content and download managers, which the getters create
 * lazily and keep for the service's lifetime.
 */
package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.obnomex.audio.R;
import com.obnomex.audio.Utils;
import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.ContentManager;
import com.obnomex.audio.content.playliststorage.PlaylistStorage;
import com.obnomex.audio.content.playliststorage.SharedPreferencesPlaylistStorage;
import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EvReceiver {

    private static final String TAG = "BaseMediaBrowserService";
    /**
     * Root id handed to clients that allowBrowsing rejects; onLoadChildren answers it with an
     * empty list, so such clients connect but see nothing to browse.
     */
    private static final String EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    /**
     * The action suffixes start with a dot because onStartCommand matches them with endsWith, so
     * senders prefix them with their own id; for example "x.mediabrowser.action.PAUSE" ends with
     * ".mediabrowser.action.PAUSE" and takes the pause branch.
     */
    public final static String MEDIA_BROWSER_PAUSE_ACTION = ".mediabrowser.action.PAUSE";
    public final static String MEDIA_BROWSER_PLAY_ACTION = ".mediabrowser.action.PLAY";
    public final static String MEDIA_BROWSER_CLOSE_PLAYER = ".mediabrowser.action.CLOSE_PLAYER";
    public final static String MEDIA_BROWSER_SEARCH = ".mediabrowser.action.SEARCH";
    /**
     * Extra keys read by the SEARCH branch of onStartCommand: the phrase as a string and the
     * document id as an int.
     */
    public final static String EXTRA_SEARCH_PHRASE = "searchPhrase";
    public final static String EXTRA_SEARCH_DOCUMENT_ID = "searchDocumentId";

    public final static String METADATA_KEY_DISPLAY_PARENT_NAME = "android.media.metadata.DISPLAY_PARENT_NAME";
    public final static String METADATA_KEY_DISPLAY_RESSORT = "android.media.metadata.DISPLAY_RESSORT";

    public static final long RESUME_POSITION = -2L;

    /**
     * The three manager fields are filled lazily by getContentManager, getPlaylistStorage and
     * getContentDownloadManager, and onDestroy reads contentManager directly so that it never
     * creates one just to save progress.
     */
    protected ContentManager contentManager;
    /**
     * Set only at the very end of onDestroy; uiEvent checks it so that events arriving after
     * teardown are refused.
     */
    private boolean mIsDestroyed = false;
    protected PlaylistStorage playlistStorage;
    protected ContentDownloadManager downloadManager;
    public static final String EXTRAS_PLAYBACK_DURATION = "playbackDuration";
    public static final String EXTRAS_PLAYBACK_POSITION = "playbackPosition";

    // Analytics tracking
    protected List<AudioTimeTracker> mTrackers = new ArrayList<>();

    protected AudioPlayer createAudioPlayer() {
        return new AudioPlayer(getBaseContext(), this);
    }

    /**
     * Static, so it is shared by every instance of the service; onCreate builds it only when it is
     * null, and onDestroy clears it so the next onCreate builds a fresh one.
     */
    protected static AudioPlayer mPlayer;
    protected MediaSessionCompat mMediaSession;
    protected PlaybackStateCompat.Builder mStateBuilder;
    protected BroadcastReceiver mBecomingNoisyReceiver;
    protected MediaSessionCallbackHandler mMediaSessionHandler;
    protected ControlDispatcher mControlDispatcher;
    /**
     * Whether the last notification built by getForegroundNotification was the playing variant;
     * uiEvent compares the player's state with it to decide when to start or stop foreground mode.
     */
    protected boolean mLastNotificationPlaying = false;
    /**
     * Cached by getForegroundNotificationChannelId after the first lookup or creation, so later
     * calls skip the system service.
     */
    protected NotificationChannel mMediaPlayerNotificationChannel;

    /**
     * Holds only a position, stored under the same "playback_position" key that
     * createPlaybackBundle uses.
     */
    public static Bundle createPlaylistAction(long playbackPosition)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("playback_position", playbackPosition);
        return bundle;
    }
    /**
     * Guids keep the order of items; a null list leaves out the "playlist" key entirely, while an
     * empty list stores an empty one.
     */
    public static Bundle createPlaybackBundle(List<? extends PlayableItem> items, long playbackPosition, boolean autoplay) {
        Bundle bundle = new Bundle();
        if (items != null) {
            ArrayList<String> guids = new ArrayList<>();
            for (PlayableItem item : items) {
                guids.add(item.getGuid());
            }
            bundle.putStringArrayList("playlist", guids);
        }
        bundle.putLong("playback_position", playbackPosition);
        bundle.putBoolean("playback_autoplay", autoplay);

        return bundle;
    }

    protected boolean shouldResetOnPlaylistEnd() {
        return true;
    }

    /**
     * onGetRoot passes the client package name in as parentId, so only a client whose package name
     * equals this package gets the named root; clientUid is not consulted.
     */
    protected boolean allowBrowsing(String parentId, int clientUid) {

        return parentId.equals(getPackageName());
    }

    protected abstract String getApplicationId();

    /**
     * Defaults of 15000, 15000 and 10000 milliseconds, produced by converting 15, 15 and 10
     * seconds; subclasses may override them.
     */
    protected long getFastForwardMillis() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    protected long getRewindMillis() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    protected long getMaxPositionForSeekToPrevious() {
        return TimeUnit.SECONDS.toMillis(10);
    }

    /**
     * Returns null by default, meaning no statistics listener is supplied.
     */
    protected PlaybackStatsListener getPlaybackStatsListener() {
        return null;
    }

    /**
     * Wraps the static player as it is at call time, which is why onCreate calls this only after
     * mPlayer has been set.
     */
    protected BroadcastReceiver createBecomingNoisyReceiver() {
        return new PlayerBecomingNoisyReceiver(getPlayer());
    }
    public BroadcastReceiver getBecomingNoisyReceiver() {
        return mBecomingNoisyReceiver;
    }

    protected ControlDispatcher createControlDispatcher() {
        return new BaseControlDispatcher(this);
    }

    protected MediaSessionCallbackHandler createMediaSessionCallbackHandler() {
        return new MediaSessionCallbackHandler(this);
    }

    protected Intent createAppOpenIntent() {
        return new Intent(getBaseContext(), getMainActivityClass());
    }

    /**
     * The notification id doubles as the request code of the broadcast, and FLAG_IMMUTABLE stops
     * the receiver from altering the intent.
     */
    protected PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, getNotificationDissmisedReceiver());
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver();

    @Override
    public void onCreate() {
        super.onCreate();

        // The player must exist before the EV registrations below, because the event handlers read
        // it through getPlayer.
        if (mPlayer == null) {
            mPlayer = createAudioPlayer();
        }

        EV.register("evAudioPlayerStateChanged", this);
        EV.register("evAudioPlayerTrackEnded", this);
        EV.register("evAudioPlayerError", this);
        EV.register("evAudioPlayerQueueEndedPrevious", this);
        EV.register("evAudioPlayerQueueEndedNext", this);
        EV.register("evAudioSearchResultsChanged", this);
        EV.register("evAudioFinalSearchResults", this);

        mMediaSession = new MediaSessionCompat(getBaseContext(), "BaseMediaBrowserService");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The initial action set includes ACTION_PAUSE but not ACTION_PLAY_FROM_MEDIA_ID;
        // setMediaPlaybackState later replaces this set with one that reverses both.
        mStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_STOP);

        mMediaSession.setPlaybackState(mStateBuilder.build());

        // The callback handler handles callbacks from a media controller.
        mMediaSessionHandler = createMediaSessionCallbackHandler();
        // The callback is set before the token is published, so controllers that connect through
        // the token already reach the handler.
        mMediaSession.setCallback(mMediaSessionHandler);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mMediaSession.getSessionToken());

        mBecomingNoisyReceiver = createBecomingNoisyReceiver();

        // The default createTimeTracker returns null, so without an override no tracker is
        // registered here.
        AudioTimeTracker tracker = createTimeTracker(this);

        if (tracker != null) {
            addTimeTracker(tracker);
        }
    }

    @Override
    public void onDestroy() {
        // The session is cleared and released before super.onDestroy, and its field is nulled
        // afterwards so the later stopForegroundPlay call sees no session.
        mMediaSession.setMetadata(null);
        mMediaSession.setActive(false);
        mMediaSession.setCallback(null);
        mMediaSessionHandler.release();
        mMediaSession.release();

        // Reads the field rather than getContentManager, so progress is saved only when a content
        // manager was already created and loaded.
        if (contentManager != null)
            contentManager.savePlaybackProgress();

        super.onDestroy();

        mStateBuilder = null;
        mBecomingNoisyReceiver = null;
        mMediaSession = null;
        mMediaSessionHandler = null;
        mPlayer = null;

        // With mMediaSession now null, getForegroundNotification returns null, so this call only
        // stops foreground mode and cancels the notification; any failure is swallowed.
        try {
            stopForegroundPlay(true);
        } catch (Throwable th) {}

        mIsDestroyed = true;
    }

    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The accepted root's id is the app_name string, which onLoadChildren recognises again
        // when it is asked for children.
        if (allowBrowsing(clientPackageName, clientUid)) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);

        } else {
            // Clients can connect, but this BrowserRoot is an empty hierachy
            // so onLoadChildren returns nothing. This disables the ability to browse for content.
            return new MediaBrowserServiceCompat.BrowserRoot(EMPTY_MEDIA_ROOT_ID, null);
        }
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The roots have no children to browse
        if (TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentId) ||
                TextUtils.equals(getString(R.string.app_name), parentId)) {
            // Both roots answer with an empty list, so even an accepted client browses nothing.
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            // Any other parent id gets a null result, which the media browser framework passes on
            // to the subscriber as a load failure.
            result.sendResult(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch checks the intent and its action for null before matching, and the three
        // transport branches do nothing once the session is gone.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_PAUSE_ACTION)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().pause();
            }
        }
        else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_PLAY_ACTION)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().play();
            }
        }
        else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_CLOSE_PLAYER)) {
            if (mMediaSession != null && mMediaSession.getController() != null) {
                mMediaSession.getController().getTransportControls().stop();
            }
        }
        else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(MEDIA_BROWSER_SEARCH)) {
            // getContentManager creates and loads a content manager here when none exists yet; a
            // missing document id extra arrives as -1.
            if (getContentManager() != null && getContentManager().searchSupported()) {
                String searchPhrase = intent.getStringExtra(EXTRA_SEARCH_PHRASE);
                int documentId = intent.getIntExtra(EXTRA_SEARCH_DOCUMENT_ID, -1);

                getContentManager().search(searchPhrase, documentId);
            }
        }

        // Whichever branch ran, the start mode comes from the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    public abstract ContentManager createContentManager(Context context);

    public abstract ContentDownloadManager createContentDownloadManager(Context context);

    public PlaylistStorage createPlaylistStorage(Context context) {
        return new SharedPreferencesPlaylistStorage(context);
    }

    /**
     * Empty hook for subclasses that want to add fields to the metadata for an item.
     */
    public void customizeMetadata(MediaMetadataCompat.Builder metadataBuilder, PlayableItem playableItem) {

    }
    public static AudioPlayer getPlayer() {
        return mPlayer;
    }
    @Override
    public boolean uiEvent(String evId, Object data) {
        // Returns false for every event once the service is destroyed and true otherwise, whether
        // or not the event was handled.
        if (isDestroyed())
            return false;

        if (evId.equals("evAudioPlayerStateChanged")) {
            boolean playing = getPlayer() != null ? getPlayer().isPlaying() : false;
            // Acts only when the playing flag changes; for example, with the last notification
            // paused and the player now playing, startForegroundPlay builds the playing variant
            // and sets mLastNotificationPlaying to true, so repeated events while playing do
            // nothing. If no notification could be built, the flag stays unchanged and the next
            // event tries again.
            if (playing != mLastNotificationPlaying && mMediaSession != null) {
                if (playing) {
                    startForegroundPlay();
                } else {
                    // The notification is removed only when the player has no current item;
                    // otherwise it is reposted as a paused notification.
                    stopForegroundPlay((getPlayer() != null ? getPlayer().getCurrentItem() : null) == null);
                }
            }
        } else if (evId.equals("evAudioPlayerTrackEnded")) {
            if (getMediaSession() != null &&
                    getMediaSession().getController() != null &&
                    getMediaSession().getController().getTransportControls() != null) {
                // Stopping goes through the session's transport controls, so the callback handler
                // processes it as it would a stop from a controller.
                getMediaSession().getController().getTransportControls().stop();
            }
        } else if (evId.equals("evAudioPlayerError")) {
            if (getPlayer() != null)
                getPlayer().stop(false, -1);

            try {
                // unregisterReceiver throws when the receiver is not registered, so that case is
                // swallowed here.
                unregisterReceiver(getBecomingNoisyReceiver());
            } catch(Throwable th) {}

            // The error state is published before the notification is rebuilt, and passing false
            // keeps the notification visible.
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
            stopForegroundPlay(false);

        } else if (evId.equalsIgnoreCase("evAudioPlayerQueueEndedNext") ||
                evId.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")) {
            // Both queue-end events are matched ignoring case and both end the playlist for every
            // tracker.
            trackEndPlaylist();

        } else if ((evId.equals("evAudioSearchResultsChanged")
                || evId.equals("evAudioFinalSearchResults"))) {
            /*
            * Note: to receive these results, use the BroadcastReceiver
            * */
            List<PlayableItem> results = (List<PlayableItem>) data;
            if (results != null) {
                try {  //we catch this because we not sure what kind of data we get
                    ArrayList<String> searchResults = new ArrayList<>();
                    for (PlayableItem item : results) {
                        String guid = item.getGuid();
                        // Items without a guid are skipped, so the broadcast list may be shorter
                        // than the results.
                        if (guid != null) {
                            searchResults.add(guid);
                        }
                    }

                    // The action is the application id plus a suffix that depends on the event;
                    // for example an id of "x" yields "x.audio.SEARCH_RESULT_RECEIVED" for changed
                    // results and "x.audio.FINAL_SEARCH_RESULT_RECEIVED" for final ones.
                    Intent intent = new Intent(getApplicationId() +
                            (evId.equals("evAudioSearchResultsChanged") ? ".audio.SEARCH_RESULT_RECEIVED" : ".audio.FINAL_SEARCH_RESULT_RECEIVED"));
                    intent.putStringArrayListExtra("audio.search.results", searchResults);

                    sendBroadcast(intent);
                } catch (Throwable th) {

                }
            }
        }

        return true;
    }

    /**
     * Returns null when there is no session, no controller or no metadata; callers treat null as
     * nothing to show, and mLastNotificationPlaying is then left unchanged.
     */
    public Notification getForegroundNotification(boolean playing) {
        if (mMediaSession == null) {
            return null;  //this can happen if the service was already destroyed and forward-playing is requested
        }

        MediaControllerCompat controller = this.mMediaSession.getController();
        if (controller == null)
            return null;

        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata == null)
            return null;

        MediaDescriptionCompat description = mediaMetadata.getDescription();

        Intent intent = createAppOpenIntent();
        // A request code of -1 is used for the activity intent that opens the app when the
        // notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), -1, intent, PendingIntent.FLAG_IMMUTABLE);

        // Create a new Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), getForegroundNotificationChannelId())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createOnDismissedIntent(getBaseContext(), R.id.mediaBrowserServiceForegroundNotificationId))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setColor(Utils.getAttrColor(this, R.attr.color_p4pAudio_notification_accent));


        // Add a previous-track button
        if (playing) {
            // Previous and next are added only while playing, so the playing layout holds
            // previous, toggle and next at indices 0, 1 and 2, and the paused layout holds only
            // the toggle at index 0.
            PendingIntent previousIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            builder.addAction(new NotificationCompat.Action(
                    R.drawable.p4p_audio_prev_notification, getString(R.string.p4p_audio_notification_prev_track),
                    previousIntent));
        }

        // The toggle's icon and label depend on the playing flag, but its intent always sends
        // ACTION_PLAY_PAUSE.
        PendingIntent toggleIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_PLAY_PAUSE);
        int toggleIconId = playing ? R.drawable.p4p_audio_pause_notification : R.drawable.p4p_audio_play_notification;
        String toggleLabel = playing ? getString(R.string.p4p_audio_notification_pause) : getString(R.string.p4p_audio_notification_play);
        builder.addAction(new NotificationCompat.Action(toggleIconId, toggleLabel, toggleIntent));

        if (playing) {
            PendingIntent nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

            builder.addAction(new NotificationCompat.Action(
                    R.drawable.p4p_audio_next_notification, getString(R.string.p4p_audio_notification_next_track),
                    nextIntent));
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()

                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_STOP));
        // The compact-view indices must match the actions added above; showing 0, 1 and 2 while
        // paused would point past the single toggle action.
        if (playing) {
            mediaStyle.setShowActionsInCompactView(0, 1, 2); //make sure the main buttons are shown
        } else {
            mediaStyle.setShowActionsInCompactView(0);
        }

        builder.setStyle(mediaStyle);

        // Recorded only after a notification was actually built, which is what uiEvent relies on
        // when it compares states.
        mLastNotificationPlaying = playing;

        return builder.build();
    }

    protected String getForegroundNotificationChannelId() {
        // Below Android O the id is ignored, so the fixed "miscellaneous" string is returned; from
        // O on the channel is reused from the cache, looked up by id, or created once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationId = "mediaPlayerForegroundNotification";
            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            } else {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                mMediaPlayerNotificationChannel = notificationManager.getNotificationChannel(notificationId);
                if (mMediaPlayerNotificationChannel != null) {
                    return mMediaPlayerNotificationChannel.getId();
                } else {
                    // The user-visible name of the channel.
                    CharSequence name = "Media player";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    mMediaPlayerNotificationChannel = new NotificationChannel(notificationId, name, importance);

                    // Configure the notification channel.
                    // The user-visible description of the channel.
                    mMediaPlayerNotificationChannel.setDescription("Displays media player status and playback controls.");

                    // Lights, sound and vibration are turned off so that status updates appear
                    // silently.
                    mMediaPlayerNotificationChannel.enableLights(false);
                    mMediaPlayerNotificationChannel.setSound(null, null);
                    mMediaPlayerNotificationChannel.enableVibration(false);

                    notificationManager.createNotificationChannel(mMediaPlayerNotificationChannel);
                    return mMediaPlayerNotificationChannel.getId();
                }
            }
        }

        return "miscellaneous";
    }

    protected MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    public void startForegroundPlay() {
        Notification notification = getForegroundNotification(true);
        if (notification != null) {
            // startForeground, and the notify and cancel calls in stopForegroundPlay, share one
            // notification id, so each replaces the same notification.
            startForeground(R.id.mediaBrowserServiceForegroundNotificationId, notification);
        }
    }

    public void stopForegroundPlay(boolean remove) {
        // Foreground mode is left first; if the notification is kept, it is then reposted as a
        // plain notification built for the paused state, which also sets mLastNotificationPlaying
        // to false.
        stopForeground(remove);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = getForegroundNotification(false);
        if (notification != null && !remove) {
            mNotificationManager.notify(R.id.mediaBrowserServiceForegroundNotificationId, notification);
        } else {
            mNotificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        }
    }

    public void start() {
        try {
            // Starts this same service class by its runtime class; any failure is ignored.
            startService(new Intent(getApplicationContext(), this.getClass()));
        } catch (Throwable exc) {

        }
    }

    protected long getCurrentPosition() {
        try {
            // Any missing session, controller or playback state raises an exception that is caught
            // here, and -1 is returned.
            return mMediaSession.getController().getPlaybackState().getPosition();
        } catch (Throwable e) {
        }

        return -1;
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    protected void updateCurrentPlaylists(List<MediaItem> items) {
        // A null list resets the stored playlist and clears the session queue.
        if (items == null) {
            getPlaylistStorage().onPlaylistReset();

            mMediaSession.setQueue(null);
        } else {
            List<MediaSessionCompat.QueueItem> convertedQueue = new ArrayList<>();
            List<String> mediaIds = new ArrayList<>();
            for (MediaItem item : items) {
                // Each queue entry carries only the media id, and its queue id comes from the
                // item's hashCode.
                MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(item.mediaId)
                        .build(), item.hashCode());

                convertedQueue.add(queueItem);

                mediaIds.add(item.mediaId);
            }

            // The playlist is saved under the parent id of the player's current item; with no
            // current item the queue is still published but nothing is saved.
            PlayableItem parentPlayableItem = getPlayer().getCurrentItem();
            if (parentPlayableItem != null) {
                getPlaylistStorage().savePlaylist(parentPlayableItem.getParentId(), mediaIds);
            }

            mMediaSession.setQueue(convertedQueue);
        }
    }

    /*
    * Updates the position for the player MediaSession.
    * Use this function if the user manually changed the playback position
    * or started playback.
    */
    protected void updateCurrentPosition(long position, long duration) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            PlaybackStateCompat playbackState = mMediaSession.getController().getPlaybackState();
            // The player's rate overrides the session's speed, and the state becomes PLAYING or
            // PAUSED when the player reports one of those, otherwise it keeps the previous state.
            float playbackSpeed = playbackState.getPlaybackSpeed();
            AudioPlayer audioPlayer = getPlayer();
            if (audioPlayer != null) {
                playbackSpeed = audioPlayer.getPlaybackRate();
            }
            int playbackState2 = playbackState.getState();
            if (audioPlayer.isPlaying()) {
                playbackState2 = PlaybackStateCompat.STATE_PLAYING;
            } else if (audioPlayer.isPaused()) {
                playbackState2 = PlaybackStateCompat.STATE_PAUSED;
            }
            mStateBuilder.setState(playbackState2, position, playbackSpeed);
            // The earlier extras bundle is reused, so keys set before are kept; for example a
            // position of 30000 and a duration of 120000 store playbackPosition=30000 and
            // playbackDuration=120000 beside them.
            Bundle bundle = playbackState.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putLong(EXTRAS_PLAYBACK_POSITION, position);
            bundle.putLong(EXTRAS_PLAYBACK_DURATION, duration);
            mStateBuilder.setExtras(bundle);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    protected void updateCurrentPlaybackSpeed(float playbackSpeed) {
        if (mMediaSession != null && mMediaSession.getController() != null) {
            PlaybackStateCompat playbackState = mMediaSession.getController().getPlaybackState();

            // Only the speed changes; state and position are copied from the session, and the
            // actions and extras already held by the shared builder carry over.
            mStateBuilder.setState(playbackState.getState(), playbackState.getPosition(), playbackSpeed);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }

    }

    /*
     * Updates the playback state for the player's MediaSession.
     * The position is taken from the session's last known playback state.
     * For time-dependent updates use updateCurrentPosition() instead.
     */
    public void setMediaPlaybackState(int state) {
        if (mStateBuilder != null && mMediaSession != null) {
            // This action set adds ACTION_PLAY_FROM_MEDIA_ID and leaves out ACTION_PAUSE compared
            // with the one set in onCreate.
            mStateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_STOP);
            // The position is read from the session before the new state is published, and the
            // speed is always reset to 1.
            mStateBuilder.setState(state, getCurrentPosition(), 1f);
            mMediaSession.setPlaybackState(mStateBuilder.build());
        }
    }

    public PlaylistStorage getPlaylistStorage() {
        // The getters below each create their object once per service instance; getContentManager
        // also calls load once, right after creating it.
        if (playlistStorage == null) {
            playlistStorage = createPlaylistStorage(getBaseContext());
        }
        return playlistStorage;
    }

    public ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = createContentManager(getBaseContext());
            contentManager.load();
        }
        return contentManager;
    }

    public ContentDownloadManager getContentDownloadManager() {
        if (downloadManager == null) {
            downloadManager = createContentDownloadManager(getBaseContext());
        }
        return downloadManager;
    }

    public ControlDispatcher getControlDispatcher() {
        if (mControlDispatcher == null) {
            mControlDispatcher = createControlDispatcher();
        }
        return mControlDispatcher;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (getPlayer() != null) {
                // The player is stopped and the notification removed inside one try, so a failure
                // in any step skips the rest of these steps.
                getPlayer().stop(true, 2);
            }

            stopForeground(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);

        } catch (Throwable th) {}

        // This call sits outside the try, so downloads are cancelled even when the steps above
        // fail, and a download manager is created if none exists yet.
        getContentDownloadManager().cancelDownloads();
    }

    /**
     * Returns null by default, so onCreate registers no tracker unless a subclass overrides this.
     */
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService context) {
        return null;
    }

    public void addTimeTracker(AudioTimeTracker tracker) {
        synchronized (mTrackers) {
            // Null trackers and trackers already in the list (compared by equals) are ignored, so
            // each tracker receives every event once.
            if (tracker != null && !mTrackers.contains(tracker)) {
                mTrackers.add(tracker);
            }
        }

    }

    /**
     * The track methods below hold the list lock while they call every tracker in the order they
     * were added.
     */
    public void trackPlaybackStart(PlayableItem parent, long offset, int length) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tracker : mTrackers) {
                tracker.startPlayback(parent, offset, length);
            }
        }
    }
    public void trackPlaybackPause(PlayableItem parent) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tracker : mTrackers) {
                tracker.pausePlayback(parent);
            }
        }
    }

    public void trackPlaybackResume(PlayableItem parent) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tracker : mTrackers) {
                tracker.resumePlayback(parent);
            }
        }
    }

    public void trackPlaybackStop(PlayableItem parent, long stopPos, int length) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tracker : mTrackers) {
                tracker.stopPlayback(parent, stopPos, length);
            }
        }
    }

    public void trackAddToPlaylist(PlayableItem parent) {
        synchronized (mTrackers) {
            for (AudioTimeTracker tracker : mTrackers) {
                tracker.addToPlaylist(parent);
            }
        }
    }

    public void trackEndPlaylist() {
        synchronized (mTrackers) {
            for (AudioTimeTracker tracker : mTrackers) {
                tracker.endPlaylist();
            }
        }
    }


}
