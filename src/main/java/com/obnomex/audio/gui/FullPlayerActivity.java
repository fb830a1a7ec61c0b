/*
 * Hosts the full-screen player fragment and connects it to the media browser service through
 * AudioActivityCompat, passing each lifecycle step on to it. onCreate applies the theme, builds
 * the fragment, copies three boolean intent flags into its arguments and adds it once under the
 * tag "fullPlayer". onNewIntent refreshes those flags on the fragment already shown. While
 * resumed, it listens for queue-ended events and shows a QueueEndedFragment dialog. The activity
 * finishes when no player exists on resume or when the media controller is removed.
 */
package com.obnomex.audio.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

public abstract class FullPlayerActivity extends AppCompatActivity
        implements AudioActivityCompat.AudioActivityCompatListener,
                   EvReceiver
{

    public static final String EXTRA_SHOW_PLAYLIST = "EXTRA_SHOW_PLAYLIST";
    public static final String EXTRA_HIDE_PLAYER = "EXTRA_HIDE_PLAYER";
    public static final String EXTRA_HIDE_ALL_ARTICLES_SECTION = "EXTRA_HIDE_ALL_ARTICLES_SECTION";

    private boolean mIsResumed = false;

    /**
     * Empty callback handed to AudioActivityCompat, so calling onMetadataChanged on it has no
     * effect here.
     */
    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {

    };

    @Override
    @StyleRes
    public int getThemeResId() {
        return R.style.Audio_Player_Theme;
    }


    protected Fragment createFullPlayerFragment() {
        return new FullPlayerFragment();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated afterwards.
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.p4p_audio_activity_full_player);

        Fragment fullPlayerFragment = createFullPlayerFragment();
        // A null fragment finishes the activity, but onCreate goes on; updateArguments and the add
        // step both skip null.
        if (fullPlayerFragment == null) {
            finish();
        }
        updateArguments(fullPlayerFragment, getIntent());

        //connect this activity to the audio playback
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, getBrowserServiceClass(), this, mPlaybackCallback);



        //start fragment
        if (fullPlayerFragment != null && getSupportFragmentManager().findFragmentByTag("fullPlayer") == null) {
            // The tag check keeps a recreated activity, whose fragment the fragment manager
            // restores, from adding a second copy.
            getSupportFragmentManager().beginTransaction().add(R.id.p4p_audio_fullPlayerContainer, fullPlayerFragment, "fullPlayer").commit();
        }


    }

    private void updateArguments(Fragment fragment, Intent intent) {
        if (fragment == null) {
            return;
        }

        // A fresh Bundle replaces any earlier arguments; with no intent all three flags are left
        // out, and missing extras default to false.
        Bundle args = new Bundle();
        if (intent != null) {
            args.putBoolean(EXTRA_SHOW_PLAYLIST, intent.getBooleanExtra(EXTRA_SHOW_PLAYLIST, false));
            args.putBoolean(EXTRA_HIDE_PLAYER, intent.getBooleanExtra(EXTRA_HIDE_PLAYER, false));
            args.putBoolean(EXTRA_HIDE_ALL_ARTICLES_SECTION, intent.getBooleanExtra(EXTRA_HIDE_ALL_ARTICLES_SECTION, false));
        }
        fragment.setArguments(args);
    }

    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();
    protected abstract String getApplicationId();

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());

    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        finish();
    }

    @Override
    public void onBackPressed() {
        //back can be handled by fragment too
        Fragment fullPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.p4p_audio_fullPlayerContainer);
        // When the fragment consumes back, the activity does nothing more.
        if (((fullPlayerFragment instanceof FullPlayerFragment) && ((FullPlayerFragment) fullPlayerFragment).onBackPressed())) {

        } else {
            super.onBackPressed();
        }
    }

    protected boolean isResumedAux() {
        return mIsResumed;
    }

    @Override
    public boolean uiEvent(String event, Object eventData) {
        // Events that arrive while paused or finishing are reported as not handled.
        if (isFinishing() || !isResumedAux()) {
            return false;
        }


        // Names are compared case-insensitively; a String payload becomes the article id argument,
        // and the "Previous" event also sets bundlePreviousItem to true.
        if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious") || event.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {

            QueueEndedFragment fragment = new QueueEndedFragment();

            Bundle args = new Bundle();
            if (eventData instanceof String) {
                args.putString("bundlePlayerMobileDataUsageArticleId", (String) eventData);
            }
            if (event.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")) {
                args.putBoolean("bundlePreviousItem", true);
            }
            fragment.setArguments(args);

            fragment.show(getSupportFragmentManager(), "playerQueueEndedDialog");
        }

        // Once resumed, true is returned for any event name, including ones that show no dialog.
        return true;
    }

    //EV callbacks
    @Override
    protected void onResume() {
        super.onResume();

        // Without a player there is nothing to show, so the activity finishes; the remaining steps
        // still run in this call.
        if (BaseMediaBrowserService.getPlayer() == null)
            finish();

        mIsResumed = true;

        AudioActivityCompat.onResumeAudioActivity(this);


        //EV management
        EV.register("evAudioPlayerQueueEndedPrevious", this);
        // Both event names are registered again on every resume.
        EV.register("evAudioPlayerQueueEndedNext", this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the flag makes uiEvent ignore events until the next resume.
        mIsResumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioActivityCompat.onStopAudioActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The audio connection is released before super.onDestroy runs.
        AudioActivityCompat.onDestroyAudioActivity(this);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Fragment fullPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.p4p_audio_fullPlayerContainer);
        updateArguments(fullPlayerFragment, intent);
    }
}
