package com.obnomex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.media.BaseMediaBrowserService;

/**
 * Abstract receiver that will handle the dismissal of the notification
 */

public abstract class NotificationDismissedReceiver extends BroadcastReceiver {

    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();
    protected abstract String getApplicationId();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Failures from startService, for example background start restrictions on newer Android
        // versions, are swallowed and the dismissal is ignored.
        try {
            // just stop media playback in this case
            Class clz = getBrowserServiceClass();
            Intent startIntent = new Intent(context, clz);
            // The service returned by the subclass must handle this action string, built from
            // getApplicationId().
            startIntent.setAction(getApplicationId() + ".mediabrowser.action.CLOSE_PLAYER");
            context.startService(startIntent);
        }catch (Throwable e){

        }

    }
}
