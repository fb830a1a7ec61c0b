package com.obnomex.munchenmerkur.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;

import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.munchenmerkur.BuildConfig;
import com.obnomex.munchenmerkur.MainActivity;

/**
 * The app's audio service (declared in the manifest): plays the issues' audio articles. The
 * actions the app sends it ("<application id>.p4pmediabrowser.action.UPDATE_DOCUMENT", ...) and
 * the broadcasts it answers with carry the application id.
 */
public class MMMediaBrowserService extends P4PMediaBrowserService {

    @Override
    protected String getApplicationId() {
        return BuildConfig.APPLICATION_ID;
    }

    /**
     * The notification opens the app.
     */
    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver() {
        return MMNotificationDismissedReceiver.class;
    }

    /**
     * The articles' audio is streamed: the app offers no audio download.
     */
    @Override
    protected boolean supportsDownload() {
        return false;
    }
}
