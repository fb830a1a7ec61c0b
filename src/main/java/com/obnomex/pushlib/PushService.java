/*
 * Receives Firebase Cloud Messaging data messages and turns them into Android notifications, while
 * subclasses supply the icons, app name, main activity and hooks for app state and push delivery.
 * Each message goes through onMessageReceived: it is first forwarded to any extra service
 * registered for its sender, then its text, sound flag, media URL and action payload are read.
 * Only when the app is not active and the auto download service did not consume the action is a
 * notification posted, optionally with a Glide-loaded image, and the app told about the push. The
 * notification manager and channels live in static fields set up from onCreate, so onCreate must
 * run before notifications can be posted or channels created.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.FLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {

    public static final String TAG = "PushService";
    private final static boolean DBG = false;

    public static final String EXTRA_MESSAGE = "message";

    public static final String ACTION_DEEPLINK = "deeplink";

    /**
     * These extras go on the notification's launch intent. isPushOriginatedIntent reads the first
     * one, and clearPushOriginatedDateFromIntent removes all three.
     */
    public static final String EXTRA_IS_PUSH_ORIGINATED_INTENT = "extraIsPushOriginatedIntent";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_TITLE = "extraNotificationDisplayedTitle";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_MESSAGE = "extraNotificationDisplayedMessage";

    /**
     * Used for plain pushes. Posting again with the same id replaces the shown notification, so a
     * newer plain push replaces the older one, and cancelAllNotifications cancels only this id.
     */
    public static int NOTIFICATION_ID = 124;

    /**
     * Used instead of NOTIFICATION_ID when the data holds a parsable "acction" object, so such
     * pushes do not replace plain ones.
     */
    public static int ACTION_PUSH_NOTIFICATION_ID = 123;

    /**
     * Set in onCreate and static so that the static channel helpers and displayNotification can
     * reach it.
     */
    protected static NotificationManager mNotificationManager;
    protected static NotificationChannel mChannel;
    protected static NotificationChannel mSilentChannel;
    /**
     * Maps a sender (RemoteMessage.getFrom()) to a service class that also receives that sender's
     * messages. Registering the same sender again replaces the earlier class, and Hashtable throws
     * NullPointerException on a null sender or class.
     */
    private static Hashtable<String, Class<?>> mAdditionalGcmListenerServices = new Hashtable<String, Class<?>>();

    public static final String CHANNEL_ID_DEFAULT = "my_channel_01";
    public static final String CHANNEL_ID_SILENT = "my_channel_02";


    //has to be extended by the App
    public abstract int getApplicationIcon();
    public abstract String getApplicationName(Context context);
    public abstract int getPushNotificationIcon();
    public abstract Class<?> getMainActivityClass();
    public abstract boolean isApplicationActive();

    public abstract boolean shouldReloadContent(boolean isOsAction);
    public abstract void notifyApplicationAboutPush(String message, Map<String, String> data);

    private Bitmap mApplicationIcon;

    /**
     * The decoded bitmap is kept per service instance. If decodeResource returns null, it is
     * decoded again on the next call.
     */
    protected Bitmap getApplicationIconBitmap() {
        // decoded lazily and cached
        if (mApplicationIcon == null) {
            mApplicationIcon = BitmapFactory.decodeResource(App.get().getResources(), getApplicationIcon());
        }
        return mApplicationIcon;
    }

    public static String getDefaultAppNotificationChannelId() {
        return getDefaultAppNotificationChannelId(null);
    }

    /**
     * On API 26 and up, the cached channel's id is returned if one exists. Otherwise the channel
     * is created once at high importance, but only if a manager is available; without one, the id
     * is returned and no channel is created yet. Below API 26 there are no channels, and
     * "miscellaneous" is returned.
     */
    public static String getDefaultAppNotificationChannelId(NotificationManager defaultNotificationManager) {
        final String MY_CHANNEL_ID = "miscellaneous";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A manager passed by the caller takes precedence; otherwise the one stored by
            // onCreate is used.
            if (defaultNotificationManager == null) defaultNotificationManager = mNotificationManager;

            if (mChannel != null) {
                return mChannel.getId();

            } else {
                if (defaultNotificationManager == null) {
                    return CHANNEL_ID_DEFAULT;
                }

                mChannel = new NotificationChannel(CHANNEL_ID_DEFAULT, "General messages", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                mChannel.enableLights(true);
                mChannel.enableVibration(true);

                defaultNotificationManager.createNotificationChannel(mChannel);

                return mChannel.getId();

            }
        } else {
            return MY_CHANNEL_ID;
        }
    }


    /**
     * Same pattern as the default channel, but it uses only the manager from onCreate. The channel
     * it creates has no sound, vibration or badge and default importance, and it is used for
     * pushes whose sound value is 0.
     */
    public static String getSilentAppNotificationChannelId() {
        final String MY_CHANNEL_ID = "miscellaneous";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            if (mSilentChannel != null) {
                return mSilentChannel.getId();

            } else {
                if (mNotificationManager == null) {
                    return CHANNEL_ID_SILENT;
                }

                mSilentChannel = new NotificationChannel(CHANNEL_ID_SILENT, "Silent messages", NotificationManager.IMPORTANCE_DEFAULT);
                mSilentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                mSilentChannel.enableLights(true);
                mSilentChannel.setSound(null, null);
                mSilentChannel.setShowBadge(false);
                mSilentChannel.enableVibration(false);

                mNotificationManager.createNotificationChannel(mSilentChannel);

                return mSilentChannel.getId();

            }
        } else {
            return MY_CHANNEL_ID;
        }
    }

    /**
     * Later messages from this sender are repackaged into an Intent and started on the given
     * service in onMessageReceived.
     */
    public static void addGcmListenerService(String sender, Class<?> clazz) {
        mAdditionalGcmListenerServices.put(sender, clazz);
    }

    /**
     * Fetches the current FCM token asynchronously. On success it hands the token to PushManager,
     * if one exists, and to the App; a failed task is ignored. The catch covers only failures
     * thrown while starting the request, not ones inside the listener.
     */
    public static void startService(Context context) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        final String token = task.getResult();

                        //notify APP about new token
                        if(PushManager.get()!=null)PushManager.get().registerForPushes(token);

                        App.get().onPushTokenReceived(token);
                    });

        } catch (Throwable t) {
            Log.e(TAG, "startServiceFailed!", t);
        }
    }

    public static void stopService(Context context) {
    }

    /**
     * Only the plain-push id is cancelled; notifications posted under ACTION_PUSH_NOTIFICATION_ID
     * stay visible.
     */
    public static void cancelAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        //notify APP about new token
        if(PushManager.get()!=null)PushManager.get().registerForPushes(token);

        App.get().onPushTokenReceived(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        if (!C.IS_LIVE_BUILD) {FLog.log(TAG, "PushService.onMessageReceived" + "with: from=" + message.getFrom() + "\nwith data="+message.getData().toString());}

        try {
            // Forwarding step: the data map is copied into a Bundle with an added "from" entry and
            // sent as an explicit RECEIVE intent to the registered class. Any failure is
            // swallowed, so the normal notification handling below still runs.
            Class clazz = mAdditionalGcmListenerServices.get(message.getFrom());
            if (clazz != null) {
                Bundle extras = new Bundle();
                for (Map.Entry<String,String> e : message.getData().entrySet()) extras.putString(e.getKey(), e.getValue());
                extras.putString("from", message.getFrom());

                Intent i = new Intent();
                i.putExtras(extras);
                i.setAction("com.google.android.c2dm.intent.RECEIVE");
                i.setComponent(new ComponentName(App.get(), clazz));
                App.get().startService(i);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        String message1 = message.getData().get(EXTRA_MESSAGE);

        // Defaults to 1, which is audible. A missing or non-numeric "sound" makes parseInt throw
        // and keeps 1. Only an exact 0 selects silent handling: "0" is silent, while "2" or "abc"
        // is not.
        int sound = 1;
        try {
            sound = Integer.parseInt(message.getData().get("sound"));
        } catch (Throwable t) {
            // missing or invalid, keep the default sound
        }

        String mediastr = null;
        try {
            mediastr = message.getData().get("media-url");

        } catch (Throwable t) {
            // no media to show
        }


        // Fallback text: getDefaultPushMsg first, which is null in this class, then the "alert" of
        // the JSON in "apps". optString returns "" when "alert" is absent, so message1 can end up
        // empty rather than null. A missing or invalid "apps" value is caught and leaves message1
        // null.
        if (message1 == null || message1.length() == 0) {
            // use the default message or the alert of the apps payload
            String apps = message.getData().get("apps");

            message1 = getDefaultPushMsg();

            if (message1 == null) {
                try {
                    JSONObject jsonApps = new JSONObject(apps);

                    message1 = jsonApps.optString("alert");

                    int content_available = jsonApps.optInt("content-available", 0);


                } catch (Throwable t) {
                    // no usable apps payload
                }
            }
        }

        // Null when "acction" is missing or not valid JSON. It only decides which notification id
        // is used.
        JSONObject action = getActionJSONObject(message.getData());
        // Runs for every message, even while the app is active. A true result suppresses both the
        // notification and the app callback below.
        boolean isProcessedAction = processPushAction(message.getData());

        boolean isActive = isApplicationActive();


        // While the app is active, nothing is shown and notifyApplicationAboutPush is not called
        // from here.
        if (!isActive && !isProcessedAction) {

            if (message1 != null) {

                //show default push message
                try {

                    // The ticker prefixes the app name: for the name "News" and the message "Hi",
                    // it becomes "News: Hi". With no name, it is just the message.
                    String appName = getApplicationName(App.get());
                    String ticker = message1;
                    if (appName != null) ticker = appName + ": " + message1;

                    Intent intent = getStartupActivityIntent(App.get(), message.getData());

                    // Every data entry is copied as an extra, so the opened activity sees the raw
                    // payload alongside the three marker extras.
                    for (Map.Entry<String,String> e : message.getData().entrySet()) intent.putExtra(e.getKey(), e.getValue());

                    intent.putExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT, true);
                    intent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE, appName);
                    intent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE, message1);

                    // All notifications share request code -1, and FLAG_UPDATE_CURRENT overwrites
                    // the extras of a matching pending intent, so the latest push's extras win.
                    // Android 12 and up require an explicit mutability flag.
                    final PendingIntent contentIntent = PendingIntent.getActivity(App.get(), -1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


                    String channelId = sound==0?getSilentAppNotificationChannelId():getDefaultAppNotificationChannelId();

                    final int notificationId = (action==null?NOTIFICATION_ID:ACTION_PUSH_NOTIFICATION_ID);

                    final NotificationCompat.Builder nb = new NotificationCompat.Builder(App.get(), channelId);
                    nb.setWhen(System.currentTimeMillis());
                    nb.setAutoCancel(true);
                    // Silent pushes keep only the default lights. On API 26 and up the channel
                    // decides sound and vibration, and these defaults matter on older versions.
                    if(sound==0){
                        nb.setDefaults(Notification.DEFAULT_LIGHTS);
                        nb.setSound(null);
                    }else{
                        nb.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    }
                    nb.setTicker(ticker);
                    nb.setContentTitle(appName);
                    nb.setContentText(message1);
                    // Lets a long message expand; it is replaced by BigPictureStyle if the image
                    // loads.
                    nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message1));
                    nb.setContentIntent(contentIntent);
                    nb.setSmallIcon(getPushNotificationIcon());

                    // Without media the notification is shown at once. With media it is shown only
                    // after Glide delivers, fails or clears the target.
                    if(mediastr == null || mediastr.length() == 0){
                        displayNotification(nb.build(), notificationId);
                    }else{
                        // The load is asynchronous and the URL is used as the cache signature.
                        // RESOURCE caches the decoded bitmap on disk. The builder is captured by
                        // the callbacks and completed there.
                        Glide.with(App.get().getApplicationContext())
                                .asBitmap()
                                .load(mediastr)
                                .signature(new ObjectKey(mediastr) )
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                        // Passing null to bigLargeIcon hides the large icon in the
                                        // expanded view, so the picture is not shown twice.
                                        nb.setStyle(new NotificationCompat.BigPictureStyle()
                                                .bigPicture(resource)
                                                .bigLargeIcon((Bitmap) null));

                                        nb.setLargeIcon(resource);

                                        displayNotification(nb.build(), notificationId);
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {

                                        // When the media cannot be loaded, the text-only builder
                                        // is posted.
                                        displayNotification(nb.build(), notificationId);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                        displayNotification(nb.build(), notificationId);
                                    }
                                });
                    }



                } catch (Exception e1) {
                    // Only synchronous errors are caught here; Glide callbacks run later. After
                    // logging, notifyApplicationAboutPush is still called.
                    Log.e(TAG, "Error showing push notification!", e1);
                }
            }

            //notify the APP about the push
            notifyApplicationAboutPush(message1, message.getData());
        }

    }

    /**
     * Builds an explicit intent for the main activity. If the action object has a "deeplink"
     * string, it becomes ACTION_VIEW with that URI as data, while the explicit component still
     * targets the main activity. optString with a null fallback returns null when the key is
     * absent.
     */
    public Intent getStartupActivityIntent(Context context, Map<String,String> data) {
        final Intent intent = new Intent(context, getMainActivityClass());

        JSONObject action = getActionJSONObject(data);
        if (action != null) {
            String deeplink = action.optString(ACTION_DEEPLINK, null);
            if (deeplink != null) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(deeplink));
            }
        }
        return intent;
    }

    /**
     * Any exception, such as a missing key or malformed JSON, results in null rather than
     * propagating.
     */
    public static JSONObject getActionJSONObject(Map<String,String> data) {
        try{
            String jsonStr = data.get("acction");
            return new JSONObject(jsonStr);
        }catch(Throwable t){
            return null;
        }
    }

    /**
     * Depends on mNotificationManager having been set in onCreate.
     */
    private void displayNotification(Notification notification, int id) {
        mNotificationManager.notify(id, notification);
    }

    /**
     * After this, isPushOriginatedIntent returns false for the same intent, and the copied payload
     * extras are kept.
     */
    public static void clearPushOriginatedDateFromIntent(Intent intent) {
        if (intent == null) return;
        intent.removeExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT);
        intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE);
        intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE);
    }

    public static boolean isPushOriginatedIntent(Intent intent) {
        if (intent == null) return false;
        return intent.getBooleanExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT, false);
    }

    /**
     * Subclasses may override this to supply fixed text for pushes without a "message" entry;
     * returning null falls back to the "alert" in "apps".
     */
    protected String getDefaultPushMsg() {
        return null;
    }

    /**
     * Check out if the push received from the app server to the device is an action which has to
     * be processed by the auto download service.
     */
    public boolean processPushAction(Map<String,String> data) {
        // True means AutoDownloadService consumed the push, which then gets no notification and no
        // app callback.
        if (AutoDownloadService.processPush(data)) return true;
        return false;
    }
}
