package com.obnomex.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obnomex.util.FLog;

/**
 * Base of the app's Firebase messaging service. Firebase delivers new registration tokens and data
 * messages to it; the subclasses (PushService and the app's GCMIntentService) take them over in
 * onNewToken and onMessageReceived. This base logs the service's start and token changes.
 */
public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {

	public static final String TAG = "FirebaseMsgService";

	@Override
	public void onCreate() {
		super.onCreate();
		FLog.log(TAG, "created " + getClass().getSimpleName());
	}

	@Override
	public void onNewToken(@NonNull String token) {
		super.onNewToken(token);
		FLog.log(TAG, "new token received");
	}
}
