/*
 * Adds media-browser and remote-route handling to an AppCompatActivity through static calls tied
 * to its lifecycle. Each activity gets one ActivityCallback from a weak map: onCreate builds a
 * MediaBrowserCompat for the given service and a route selector for remote playback, onStart
 * connects and starts route discovery, onResume sets the volume stream, onStop disconnects, and
 * onDestroy drops the entry and releases any remote playback client. Controller callbacks and
 * listeners are stored and registered or notified once the browser connects and a
 * MediaControllerCompat exists.
 */
package com.obnomex.audio;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Compat helper class for the components that require remote audio playback
 */

public class AudioActivityCompat {

    /**
     * Weak keys let an activity that is no longer referenced elsewhere be collected together with
     * its entry.
     */
    private static WeakHashMap<AppCompatActivity, ActivityCallback> mActivitiesMap = new WeakHashMap<>();
    public static final String TAG = AudioActivityCompat.class.getSimpleName();

    /**
     * Told when a controller is created for the activity and when the connection is suspended.
     */
    public interface AudioActivityCompatListener {
        void onMediaControllerRemoved(AppCompatActivity activity);
        void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController);
    }

    public static void onCreateAudioActivity(AppCompatActivity activity, final Bundle savedInstanceState,
                                             Class<? extends BaseMediaBrowserService> cls) {
        // Overload that registers no listener or controller callback.
        onCreateAudioActivity(activity, savedInstanceState, cls, null, null);
    }

    //should be called from the activity lifecycle method

    public static void onCreateAudioActivity(AppCompatActivity activity, final Bundle savedInstanceState,
                                       Class<? extends BaseMediaBrowserService> cls, AudioActivityCompatListener audioActivityListener, MediaControllerCompat.Callback callback) {
        getActivityCallback(activity).initialize(savedInstanceState, cls, audioActivityListener, callback);
    }

    /**
     * Lazily creates the entry, so onCreateAudioActivity must run first for an activity: the
     * start, resume and stop calls use the browser and router that initialize sets up.
     */
    private static ActivityCallback getActivityCallback(AppCompatActivity activity) {
        ActivityCallback cb = mActivitiesMap.get(activity);
        if(cb == null) {
            cb = new ActivityCallback(activity);
            mActivitiesMap.put(activity, cb);
        }
        return cb;
    }

    public static void onDestroyAudioActivity(AppCompatActivity activity) {
        // Removing the entry does not disconnect the browser; that is done in onStopAudioActivity.
        ActivityCallback cb = mActivitiesMap.remove(activity);
        if(cb != null && cb.remotePlaybackClient != null) {
            cb.remotePlaybackClient.release();
            cb.remotePlaybackClient = null;
        }
    }

    public static void onResumeAudioActivity(AppCompatActivity activity) {
        getActivityCallback(activity).setupVolumeControl();
    }

    public static void onStartAudioActivity(AppCompatActivity activity) {
        getActivityCallback(activity).connectAndDiscover();
    }

    public static void onStopAudioActivity(AppCompatActivity activity) {
        getActivityCallback(activity).disconnect2();
    }

    public static void registerMediaCallback(FragmentActivity activity, AudioActivityCompatListener audioActivityListener, MediaControllerCompat.Callback callback){
        // Does nothing for an activity that has no entry yet.
        ActivityCallback cb = mActivitiesMap.get(activity);
        if(cb != null)
            cb.addMediaCallback(audioActivityListener, callback);
    }

    public static void unregisterMediaCallback(FragmentActivity activity, AudioActivityCompatListener audioActivityListener, MediaControllerCompat.Callback callback){
        ActivityCallback cb = mActivitiesMap.get(activity);
        if(cb != null)
            cb.removeMediaCallback(audioActivityListener, callback);
    }

    private static class ActivityCallback {
        private AppCompatActivity activity;
        private MediaBrowserCompat browser;
        private MediaControllerCompat mediaController = null;
        /**
         * Controller callbacks kept across disconnects, so each new controller gets all of them
         * registered in onConnected.
         */
        private List pendingCallbacks = new ArrayList();
        /**
         * Used as a weak set of listeners; values are always null.
         */
        private WeakHashMap listeners = new WeakHashMap();
        //cast videos
        private MediaRouter router;
        private MediaRouter.RouteInfo selectedRoute;
        private MediaRouteSelector routeSelector;
        private RemotePlaybackClient remotePlaybackClient;

        public ActivityCallback(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Stores the callback and listener, then builds a new browser and route selector;
         * initializer-set fields such as connectionCallback are already assigned when this runs.
         */
        protected synchronized void initialize(final Bundle savedInstanceState,
                                                 Class<? extends BaseMediaBrowserService> cls,
                                                AudioActivityCompatListener audioActivityListener,
                                                MediaControllerCompat.Callback callback) {
            if(callback!=null) {
                pendingCallbacks.add(callback);
            }
            if(audioActivityListener != null){
                listeners.put(audioActivityListener, null);
            }

            this.browser = new MediaBrowserCompat(activity, new ComponentName(activity, cls), this.connectionCallback, null);

            //cast devices
            router = MediaRouter.getInstance(activity);
            // Discovery then reports only routes that support remote playback.
            routeSelector = new MediaRouteSelector.Builder()
                    // These are the control categories we currently support.
                    .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                    .build();
        }

        protected void setupVolumeControl() {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        public synchronized void connectAndDiscover(){
            try {
                // MediaBrowserCompat rejects connect while already connected or connecting; any
                // failure is swallowed so route discovery is still registered.
                if(!browser.isConnected()) {
                    browser.connect();
                }
            }catch (Throwable e){

            }

            // This flag asks the router to actively discover routes while the callback stays
            // registered; disconnect2 removes it.
            router.addCallback(routeSelector, routerCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        /**
         * Callbacks are unregistered from the controller but kept in pendingCallbacks for the next
         * connection.
         */
        public synchronized void disconnect2() {

            try{
                if(mediaController != null) {
                    for (Object callback : pendingCallbacks) {
                        mediaController.unregisterCallback((MediaControllerCompat.Callback) callback);
                    }

                }
            }catch (Throwable e){

            }

            // With the controller gone, addMediaCallback and removeMediaCallback stop touching it
            // until onConnected makes a new one.
            mediaController = null;

            browser.disconnect();
            router.removeCallback(routerCallback);
        }

        /**
         * Skips duplicates; when a controller already exists the callback is registered at once
         * and the listener is told immediately, so late registrants still get the controller.
         */
        public synchronized void addMediaCallback(AudioActivityCompatListener audioActivityListener, MediaControllerCompat.Callback callback){
            if(audioActivityListener != null && !listeners.keySet().contains(audioActivityListener)){
                listeners.put(audioActivityListener, null);
            }
            if(callback!=null && !pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
                if(mediaController != null) {
                    mediaController.registerCallback(callback);
                }
            }
            if(mediaController != null && audioActivityListener != null)
                audioActivityListener.onMediaControllerCreated(activity, mediaController);
        }

        /**
         * Removes from both stores and, when connected, from the live controller.
         */
        public synchronized void removeMediaCallback(AudioActivityCompatListener audioActivityListener, MediaControllerCompat.Callback callback){
            if(audioActivityListener != null){
                listeners.remove(audioActivityListener);
            }
            if(callback!=null) {
                pendingCallbacks.remove(callback);
                if(mediaController != null) {
                    mediaController.unregisterCallback(callback);
                }
            }
        }

        /**
         * Runs when the browser connects; builds the controller from the session token and
         * attaches it to the activity.
         */
        private final MediaBrowserCompat.ConnectionCallback connectionCallback =
                new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                    try {
                        // Get the token for the MediaSession
                        MediaSessionCompat.Token token = browser.getSessionToken();

                        // Create a MediaControllerCompat
                        mediaController = new MediaControllerCompat(activity, // Context
                                token);

                        // Save the controller
                        MediaControllerCompat.setMediaController(activity, mediaController);

                        // The lock covers iteration because add and remove change these
                        // collections under the same lock.
                        synchronized (ActivityCallback.this) {
                            for (Object callback : pendingCallbacks) {
                                mediaController.registerCallback((MediaControllerCompat.Callback) callback);
                            }
                            for(Object listener : listeners.keySet()){
                                if(listener!=null)
                                    ((AudioActivityCompatListener)listener).onMediaControllerCreated(activity, mediaController);
                            }
                        }
                    }catch (Throwable e){
                        // On any failure the browser is disconnected.
                        browser.disconnect();
                    }
            }

            @Override
            public void onConnectionSuspended() {
                // Detaches the controller from the activity and tells every listener.
                MediaControllerCompat.setMediaController(activity, null);
                synchronized (ActivityCallback.this) {
                    for(Object listener : listeners.keySet()){
                        if(listener!=null)
                            ((AudioActivityCompatListener)listener).onMediaControllerRemoved(activity);
                    }
                }
            }

            @Override
            public void onConnectionFailed() {
            }
        };

        private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteSelected: route=" + route);
                // Only routes with the remote playback category get a client for sending playback
                // requests.
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    // Set the route info.
                    // selectedRoute is the RouteInfo for the device to which we are currently
                    // playing.
                    selectedRoute = route;
                    // Create a new client to talk to the media route.
                    remotePlaybackClient = new RemotePlaybackClient(activity.getBaseContext(), selectedRoute);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                Log.d(TAG, "onRouteUnselected: route=" + route);
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    // Releases the client before clearing the route so no client remains bound to
                    // an unselected route.
                    if (selectedRoute != null && remotePlaybackClient != null) {
                        remotePlaybackClient.release();
                        remotePlaybackClient = null;
                    }
                    selectedRoute = null;
                }
            }
        };


    }


}
