/*
 * Turns media session callbacks into calls on the shared AudioPlayer and on the owning
 * BaseMediaBrowserService. Those callbacks are transport controls, media button intents, audio
 * focus changes and the "evAudioPlayerItemChanged" event. The prepare, play, skip and seek paths
 * first request audio focus, then start the service, activate the session, register the
 * becoming-noisy receiver and publish a playback state; pause and stop undo those steps. The
 * service is reached through a weak reference, and the player is taken from a static on the
 * service class only while that service is still reachable. createMetaData publishes session
 * metadata for the current item at once, and again once its artwork has loaded. Two fields carry
 * state between calls: mPlayOnAudioFocus links a transient focus loss to the next focus gain, and
 * mCurrentParentId links successive prepare and play requests.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.audio.R;
import com.obnomex.audio.content.playliststorage.PlaylistStorage;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.AppsUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaSessionCallbackHandler extends MediaSessionCompat.Callback implements AudioManager.OnAudioFocusChangeListener, EvReceiver {

    /**
     * Sentinel media id: onPrepareFromMediaId does its work only for exactly this id and returns
     * early for every other id.
     */
    public static final String PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER = "uniqueIdToPreparePlaylistWithoutPlayer";

    private final static String DBG_TAG = "MediaSessionCallback";
    /**
     * Held weakly, so getMediaService returns null once the service has been collected; most
     * methods dereference it directly and so need the service to still be alive.
     */
    protected WeakReference<BaseMediaBrowserService> mService;
    /**
     * Set only when a transient focus loss pauses playback that was running; the next
     * AUDIOFOCUS_GAIN resumes only if it is set, and every gain clears it.
     */
    private boolean mPlayOnAudioFocus = false;
    /**
     * Last parentId other than -1 received in prepare or play extras; later requests that carry no
     * parentId reuse it, and it is null until the first one arrives.
     */
    private Integer mCurrentParentId = null;

    /**
     * releaseAudioFocus already tries the same unregister, so the second attempt here can throw
     * IllegalArgumentException on Android for a receiver that is not registered; the catch absorbs
     * that and any other Throwable.
     */
    public void release() {
        try {
            releaseAudioFocus();
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable e) {
        }
    }

    public MediaSessionCallbackHandler(BaseMediaBrowserService service) {
        mService = new WeakReference<BaseMediaBrowserService>(service);
        // Registers for player item changes so that uiEvent can rebuild the session metadata
        // whenever the player switches to another item.
        EV.register("evAudioPlayerItemChanged",this);
    }

    @Override
    public void onPrepare() {
        // When focus is refused the whole prepare is abandoned: the session stays inactive and no
        // state is published.
        if (!requestAudioFocus())
            return;
        getMediaService().start();
        getMediaService().getMediaSession().setActive(true);
        registerBecomingNoisyReceiver();
        // Prepare leaves playback paused, so foreground play is dropped with false, as on pause;
        // only onStopEvent passes true.
        getMediaService().stopForegroundPlay(false);
        getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    public void onAddQueueItem(MediaDescriptionCompat description) {
        // The description is resolved to an item through the content manager by media id; ids it
        // does not know are ignored without any error.
        PlayableItem item = getMediaService().getContentManager().findItem(description.getMediaId());
        if(item!=null) {
            getPlayer().addItemToQueue(item, null);
        }
    }
    @Override
    public void onAddQueueItem(MediaDescriptionCompat description, int index) {
        PlayableItem item = getMediaService().getContentManager().findItem(description.getMediaId());
        if(item!=null) {
            // With an explicit index the item goes through changeItemInQueue, not addItemToQueue.
            getPlayer().changeItemInQueue(item, index);
        }
    }

    @Override
    public void onPause() {
        onPauseEvent();
    }

    /**
     * Shared by onPause and the pause and play/pause media keys. It returns false only when
     * something throws, for example when getPlayer returns null because the service is gone. The
     * inner try exists because unregistering a receiver that is not registered throws, and the
     * pause should still complete.
     */
    private boolean onPauseEvent(){
        try {
            getPlayer().pause();
            try {
                getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
            } catch (Throwable e) {
            }
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            getMediaService().stopForegroundPlay(false);
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public void onPlay() {
        if (!requestAudioFocus()){
            return;
        }
        getMediaService().start();
        getMediaService().getMediaSession().setActive(true);

        // Metadata is rebuilt only when the session has none, for example after onStopEvent
        // cleared it. The player's current item is used if it has one. Otherwise its current guid
        // is looked up and the player is prepared with that single item and an empty playlist, so
        // play() below has something to play.
        if (getMediaService().getMediaSession()!=null&&getMediaService().getMediaSession().getController()!=null && getMediaService().getMediaSession().getController().getMetadata()==null){
            if(getPlayer()!=null) {
                if (getPlayer().getCurrentItem() != null) {
                    PlayableItem item = getPlayer().getCurrentItem();
                    createMetaData(item);
                } else if(getMediaService().getContentManager()!=null){
                    String guid = getPlayer().getCurrentGuid();
                    PlayableItem item = getMediaService().getContentManager().findItem(guid);
                    if (item != null) {
                        getPlayer().prepare(item, new ArrayList<PlayableItem>(), null);
                        createMetaData(item);
                    }
                }
            }
        }

        getPlayer().play();
        registerBecomingNoisyReceiver();
        getMediaService().startForegroundPlay();
        getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onStop() {
        onStopEvent();
    }

    /**
     * Focus is released and foreground stopped first, then progress is saved, the session
     * deactivated and the player stopped. Metadata is cleared last, which is what lets a later
     * onPlay detect that it must rebuild it. Always returns true.
     */
    private boolean onStopEvent(){
        releaseAudioFocus();
        getMediaService().stopForegroundPlay(true);
        try {
            // Saving progress and unregistering share one try, so a failure while saving also
            // skips the unregister.
            if (getMediaService()!=null&&getMediaService().getContentManager()!=null)
                getMediaService().getContentManager().savePlaybackProgress();
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable e) {
        }
        getMediaService().getMediaSession().setActive(false);
        getPlayer().stop(getMediaService().shouldResetOnPlaylistEnd(),1);
        getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        getMediaService().getMediaSession().setMetadata(null);
        return true;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // The library's default handling runs first; the key codes below are mapped here only when
        // it reports the intent as not handled.
        boolean result = super.onMediaButtonEvent(mediaButtonEvent);
        if (!result) {
            Bundle extras = mediaButtonEvent.getExtras();
            KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN is acted on, so a press-and-release pair fires once; key codes not
            // listed leave the result false.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        result = onStopEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The toggle follows the player's own isPlaying state, not the session's
                        // playback state.
                        if (getPlayer().isPlaying())
                            result = onPauseEvent();
                        else
                            result = onPlayEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                        result = onSkipToNextEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                        result = onSkipToPreviousEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        result = onPlayEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        result = onPauseEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        result = onFastForwardEvent();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        result = onRewindEvent();
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Media-key counterpart of onPlay without the metadata rebuild; returns false when focus is
     * refused.
     */
    private boolean onPlayEvent() {
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            getPlayer().play();
            registerBecomingNoisyReceiver();
            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return true;
        }
        return false;
    }

    @Override
    public void onSkipToNext() {
        onSkipToNextEvent();
    }

    protected boolean onSkipToNextEvent() {

        // Checked before asking for focus, so at the last track a next press neither takes focus
        // nor changes any state.
        if(!getPlayer().canGoToNextTrack())
            return false;

        boolean result = false;
        if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive())
                getMediaService().getMediaSession().setActive(true);

            getPlayer().goToNextTrack();
            registerBecomingNoisyReceiver();
            // Metadata is rebuilt right after the track change so the session shows the new item
            // before PLAYING is published.
            createMetaData(getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            result = true;
        }
        return result;
    }

    @Override
    public void onSkipToPrevious() {
        onSkipToPreviousEvent();
    }

    protected boolean onSkipToPreviousEvent() {
        // Same flow as onSkipToNextEvent, bounded by canGoToPrevTrack instead.
        if(!getPlayer().canGoToPrevTrack())
            return false;
        boolean result = false;
        if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive())
                getMediaService().getMediaSession().setActive(true);
            getPlayer().goToPrevTrack();
            registerBecomingNoisyReceiver();
            createMetaData(getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            result = true;
        }
        return result;
    }

    @Override
    public void onSeekTo(long progress) {
        onSeekToEvent(progress);
    }

    protected boolean onSeekToEvent(long progress){
        // A seek needs a current item; without one it returns false before focus is requested.
        PlayableItem item =getPlayer().getCurrentItem();
        if(item==null)
            return false;

        boolean result = false;
        if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive())
                getMediaService().getMediaSession().setActive(true);
            registerBecomingNoisyReceiver();

            // The player is paused around the seek and resumed only if it was playing before, so
            // seeking a paused player leaves it paused and publishes no new state.
            boolean play = getPlayer().isPlaying();

            if(play) {
                getPlayer().pause();
            }

            // Negative targets clamp to 0; rewinding 15000 ms from position 10000 gives -5000,
            // which becomes 0.
            if(progress<0)
                progress = 0;

            // A target past the duration moves to the next track, when there is one, instead of
            // seeking. For example, position 60000 plus a 15000 step gives 75000, which exceeds a
            // 70000 duration. This early return skips the resume step below, and without a next
            // track seekTo gets the target as it is.
            if (progress>getPlayer().getDuration() && getPlayer().canGoToNextTrack()){
                getPlayer().goToNextTrack();
                createMetaData(getPlayer().getCurrentItem());
                return true;
            }
            getPlayer().seekTo(progress);
            if(play) {
                getPlayer().play();
                getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onFastForward() {
        onFastForwardEvent();
    }

    private boolean onFastForwardEvent(){
        long fastForward;
        // The step comes from the service, with 15 seconds (15000 ms) used when the service
        // reference is empty.
        if(getMediaService()!=null)
            fastForward = getMediaService().getFastForwardMillis();
        else
            fastForward = TimeUnit.SECONDS.toMillis(15);

        return onSeekToEvent(getPlayer().getPosition()+fastForward);
    }

    @Override
    public void onRewind() {
        onRewindEvent();
    }

    private boolean onRewindEvent(){
        // Mirrors fast-forward but subtracts the service's rewind step; the lower bound of 0 is
        // applied in onSeekToEvent.
        long fastForward;
        if(getMediaService()!=null)
            fastForward = getMediaService().getRewindMillis();
        else
            fastForward = TimeUnit.SECONDS.toMillis(15);
        return onSeekToEvent(getPlayer().getPosition()-fastForward);
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {
        onSetPlaybackSpeedEvent(speed);
    }

    /**
     * The speed is passed to the player unchanged, with no range check here, and the result is
     * always true.
     */
    private boolean onSetPlaybackSpeedEvent(float speed){
        getPlayer().setPlaybackRate(speed);
        return true;
    }

    @Override
    public void onRemoveQueueItem(MediaDescriptionCompat description) {
        PlayableItem item = getMediaService().getContentManager().findItem(description.getMediaId());
        if(item!=null) {
            getPlayer().removeItemFromQueue(item);
        }
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        // The superclass call runs for every id, before the sentinel check.
        super.onPrepareFromMediaId(mediaId, extras);
        if (!mediaId.equals(PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER)) {
            return;
        }
        // -1 stands for no parentId supplied; in that case mCurrentParentId keeps the value from
        // an earlier request.
        int parentId = -1;
        if (extras != null) {
            parentId = extras.getInt("parentId", -1);
        }
        if (parentId != -1){
            mCurrentParentId = parentId;
        }

        // Defaults to the player's current items. A "playlist" list of media ids in extras
        // replaces it, each id resolved under mCurrentParentId; ids that resolve to nothing are
        // dropped, so the list may end up empty.
        List<PlayableItem> playlist = getPlayer().getAllItems();
        ArrayList<String> pl = extras != null ? extras.getStringArrayList("playlist") : null;
        if (pl!=null){
            playlist = new ArrayList<>();
            for (String longMediaId : pl){
                PlayableItem item = getMediaService().getContentManager().findItem(longMediaId,mCurrentParentId);
                if(item!=null)
                    playlist.add(item);
            }
        }

        // The player gets the playlist before onPrepare asks for focus; if focus is refused, the
        // playlist stays prepared but the session is not activated.
        getPlayer().prepare(playlist, extras);
        onPrepare();

        // When the storage allows it for the parent of the first playlist item, that parent's
        // stored guids are resolved and appended to the player's queue in order, skipping any that
        // are not found.
        PlaylistStorage playlistStorage = getMediaService().getPlaylistStorage();
        if (playlist!=null && ! playlist.isEmpty()){
            int itemParentId = playlist.get(0).getParentId();
            if (playlistStorage.shouldLoadPlaylistFor(itemParentId)){
                List<String> guids = playlistStorage.getPlaylist(itemParentId);
                for (String guid : guids){
                    PlayableItem piece = getMediaService().getContentManager().findItem(guid, itemParentId);
                    if (piece !=null)
                        getPlayer().addItemToQueue(piece,null);
                }
            }
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        int parentId = -1;
        if (extras != null) {
            parentId = extras.getInt("parentId", -1);
        }
        if (parentId != -1){
            mCurrentParentId = parentId;
        }
        // A media id that cannot be resolved stops the player and returns without preparing
        // anything.
        PlayableItem item = getMediaService().getContentManager().findItem(mediaId, mCurrentParentId);
        if (item == null) {
            getPlayer().stop(true, 1);
            return;
        }
        List<PlayableItem> playlist = getPlayer().getAllItems();
        if (extras != null) {
            // getLong yields 0 when the key is absent, and that value is passed on unchanged; only
            // -2 triggers the lookup of stored progress. Called with a scale of 100, the result is
            // checked as a percentage: 50 passes, while 2 or 98 leave pos at -2, and that -2 is
            // written back.
            long pos = extras.getLong("playback_position");
            if(pos==-2) {
                int ppt = getMediaService().getContentManager().getPlaybackProgress(item, 100L);
                long dur = item.getLength();
                if (dur <= 0) {
                    // Falls back to the content manager's duration when the item reports a length
                    // of 0 or less.
                    dur = getMediaService().getContentManager().getPlaybackDuration(item);
                }

                // resume from the stored position only when the progress lies between 3 and 97 percent and the duration is known
                if (ppt > 3 &&
                        ppt < 97 &&
                        dur > 0) {
                    pos = getMediaService().getContentManager().getPlaybackProgress(item, dur);
                }
                extras.putLong("playback_position", pos);
            }
            // Same playlist replacement as in onPrepareFromMediaId: ids resolved under
            // mCurrentParentId, misses dropped.
            ArrayList<String> pl = extras.getStringArrayList("playlist");
            if (pl!=null){
                playlist = new ArrayList<>();
                for (String longMediaId : pl){
                    PlayableItem pItem = getMediaService().getContentManager().findItem(longMediaId, mCurrentParentId);
                    if(pItem!=null)
                        playlist.add(pItem);
                }
            }
        }
        // stop playing if new track should be played but continien in current playlist
        boolean wasPlayerPlayingQueuedItem = getPlayer().isInQueue();

        // isInQueue is read before prepare and compared afterwards. Moving from a queued item to a
        // non-queued one only prepares, and so does a playback_autoplay explicitly set to false.
        // In every other case playback starts, since autoplay defaults to true when the key is
        // absent.
        getPlayer().prepare(item, playlist, extras);
        createMetaData(item);
        if ((wasPlayerPlayingQueuedItem && !getPlayer().isInQueue()) || (extras!=null && !extras.getBoolean("playback_autoplay", true )))
            onPrepare();
        else
            onPlay();

        // Same stored-queue append as in onPrepareFromMediaId, run here after playback or prepare
        // has begun.
        PlaylistStorage playlistStorage = getMediaService().getPlaylistStorage();
        if (playlist!=null && ! playlist.isEmpty()){
            int itemParentId = playlist.get(0).getParentId();
            if (playlistStorage.shouldLoadPlaylistFor(itemParentId)){
                List<String> guids = playlistStorage.getPlaylist(itemParentId);
                for (String guid : guids){
                    PlayableItem piece = getMediaService().getContentManager().findItem(guid, itemParentId);
                    if (piece !=null)
                        getPlayer().addItemToQueue(piece,null);
                }
            }
        }
    }

    /**
     * Called on every play, skip and seek, so a registration may already exist; every unregister
     * path is wrapped in a try for that reason.
     */
    private void registerBecomingNoisyReceiver() {
        AppsUtil.registerReceiver(getMediaService(), getMediaService().getBecomingNoisyReceiver(),
                PlayerBecomingNoisyReceiver.INTENT_FILTER, Context.RECEIVER_EXPORTED);
    }

    protected BaseMediaBrowserService getMediaService() {
        return mService.get();
    }

    /**
     * The player is a static on the service class; the instance lookup only checks that the
     * service is still reachable and otherwise returns null.
     */
    private AudioPlayer getPlayer() {
        if (getMediaService()!=null)
            return BaseMediaBrowserService.getPlayer();
        return null;
    }

    /**
     * Request audio focus from Android OS
     */
    private boolean requestAudioFocus() {
        // Starts as an error, so a null AudioManager, any Throwable or a non-granted result all
        // return false.
        boolean error=true;

        AudioManager audioManager = (AudioManager) getMediaService().getSystemService(Context.AUDIO_SERVICE);
        try {

            if(audioManager != null) {
                int result;
                // On API 26 and above, a request built with setWillPauseWhenDucked(true) stops the
                // system from ducking automatically; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK is then
                // delivered to onAudioFocusChange, which pauses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioFocusRequest request =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                                    .setOnAudioFocusChangeListener(this)
                                    .setWillPauseWhenDucked(true).build();
                    result = audioManager.requestAudioFocus(request);
                } else {
                    result = audioManager.requestAudioFocus(this,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                }
                // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result code returns
                // false.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    error = false;
                }
            }
        }catch (Throwable t) {
        }

        return !error;
    }

    private boolean releaseAudioFocus(){
        // Also unregisters the noisy receiver, so callers rely on it for that step, and it always
        // returns true whatever fails inside.
        AudioManager audioManager = (AudioManager) getMediaService().getSystemService(Context.AUDIO_SERVICE);
        try {
            if(audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        }catch (Throwable t) {

        }

        return true;
    }

    /**
     * Callback from Android OS when audio focus was changed
     * @param focusChange Active audio focus status
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            // Resumes only if a transient loss had paused playback, the player is not already
            // playing and it still has a current item.
            case AudioManager.AUDIOFOCUS_GAIN:
                if(mPlayOnAudioFocus)
                {
                    if(!getPlayer().isPlaying() && getPlayer().getCurrentItem() != null) {
                        getPlayer().play();
                        this.onPlay();
                    }
                }

                mPlayOnAudioFocus = false;
                break;

            // A permanent loss runs the full stop path through onStop, which also releases focus
            // and clears the metadata.
            case AudioManager.AUDIOFOCUS_LOSS:
                getPlayer().stop(false,-1);
                this.onStop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // interrupted by another app that plays audio
                // Both transient kinds are handled alike. Pausing only when playing means that a
                // user who had paused is not resumed on the next gain.
                if(getPlayer().isPlaying()) {
                    mPlayOnAudioFocus = true;
                    getPlayer().pause();
                    this.onPause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // interrupted by another app that plays audio (with lower amplitude)
                if(getPlayer().isPlaying()) {
                    mPlayOnAudioFocus = true;
                    getPlayer().pause();
                    this.onPause();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The title is the item's title if it is non-empty, otherwise a formatted string built from
     * getRessort, otherwise null. A null item publishes null metadata and so clears the session's
     * display. The foreground state is refreshed after every publish according to isPlaying.
     */
    private void createMetaData(PlayableItem item){
        MediaMetadataCompat metadata=null;
        CharSequence title = null;
        if(item!=null) {
            if (item.getTitle()!=null &&item.getTitle().length()>0) {
                title = item.getTitle();
            } else if(item.getRessort()!=null&& item.getRessort().length()>0) {
                title = getMediaService().getString(R.string.p4p_audio_title_from_ressort,item.getRessort());
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            // Hour and minute are not zero-padded, so a time of 9:05:03 appears as 9:5:03,
            // followed by an RFC 822 offset such as +0100.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZ", Locale.getDefault());

            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getGuid());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION , item.getTeaser());
            builder.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
            builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
            // getLength is treated as seconds; a length of 90 is published as 90000 ms.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));

            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
            if(item.getReleaseDate()!=null)
                builder.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getReleaseDate()));
            // Runs after the standard keys are set, so the service can override any of them.
            getMediaService().customizeMetadata(builder, item);
            if(item.getArtworkUrl()!=null&&item.getArtworkUrl().length()>0){
                final MediaMetadataCompat.Builder builder1 = builder;
                final CharSequence displayTitle = title;
                // Loads a 500x500 bitmap for the artwork URL. builder1 is the same builder object,
                // so the callback adds both bitmaps to it, re-applies the fields and
                // customization, and publishes a second build. When the callback runs after the
                // plain publish below, this version with artwork replaces it.
                Glide.with(getMediaService())
                        .asBitmap()
                        .load(item.getArtworkUrl())
                        .into(new SimpleTarget<Bitmap>(500,500) {

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                builder1.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTitle);
                                builder1.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
                                builder1.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION , item.getTeaser());
                                builder1.putText(MediaMetadataCompat.METADATA_KEY_TITLE, displayTitle);
                                builder1.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
                                if(item.getReleaseDate()!=null)
                                    builder1.putText(MediaMetadataCompat.METADATA_KEY_DATE, dateFormat.format(item.getReleaseDate()));
                                builder1.putText("android.media.metadata.DISPLAY_RESSORT", item.getRessort());
                                builder1.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
                                builder1.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));
                                builder1.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,resource);
                                builder1.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,resource);
                                getMediaService().customizeMetadata(builder1, item);
                                if(getMediaService().getMediaSession()!=null) {
                                    getMediaService().getMediaSession().setMetadata(builder1.build());
                                    if(getPlayer().isPlaying())
                                        getMediaService().startForegroundPlay();
                                    else
                                        getMediaService().stopForegroundPlay(false);
                                }

                            }

                        });
            }
            // metadata stays null when the session is null, and setMetadata below is skipped in
            // that case.
            if(getMediaService().getMediaSession()!=null)
                metadata = builder.build();
        }
        if(getMediaService().getMediaSession()!=null)
            getMediaService().getMediaSession().setMetadata(metadata);
        if(getMediaService().getMediaSession()!=null) {
            if (getPlayer().isPlaying())
                getMediaService().startForegroundPlay();
            else
                getMediaService().stopForegroundPlay(false);
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object eventData) {
        if(mService==null)
            return false;

        // Other event names are ignored but still return true; the player null check covers the
        // case where the service is gone.
        if (eventName.equals("evAudioPlayerItemChanged")){
            AudioPlayer player = getPlayer();
            if(player!=null)
                createMetaData(player.getCurrentItem());
        }
        return true;
    }
}
