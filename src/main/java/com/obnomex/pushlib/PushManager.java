package com.obnomex.pushlib;

/**
 * Registers this device at the push server with its Firebase token. The app's implementation
 * makes itself the current manager when it is created; {@link PushService} hands every new token
 * to it.
 */
public abstract class PushManager {

	private static PushManager mCurrent;

	protected PushManager() {
		mCurrent = this;
	}

	/**
	 * The current manager, null before the app created one.
	 */
	public static PushManager get() {
		return mCurrent;
	}

	/**
	 * Called with each token Firebase hands out (startup and token refresh).
	 */
	public abstract void registerForPushes(String token);
}
