package com.obnomex.munchenmerkur.audio;

import com.obnomex.audio.NotificationDismissedReceiver;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.BuildConfig;

/**
 * Receives the swipe-away of the player notification (declared in the manifest) and closes the
 * player of MMMediaBrowserService.
 */
public class MMNotificationDismissedReceiver extends NotificationDismissedReceiver {

    @Override
    protected Class<? extends BaseMediaBrowserService> getBrowserServiceClass() {
        return MMMediaBrowserService.class;
    }

    @Override
    protected String getApplicationId() {
        return BuildConfig.APPLICATION_ID;
    }
}
