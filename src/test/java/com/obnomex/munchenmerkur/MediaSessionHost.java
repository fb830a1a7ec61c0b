package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Android's part in media sessions (the system's media session service), which Robolectric does not
 * have: a controller's commands reach the session's callback, and what the session publishes
 * (metadata, queue) reaches the controllers of the app's activities. Robolectric's MediaController
 * shadow keeps metadata and callbacks itself, so they are handed to it on each tick of the host.
 */
class MediaSessionHost {

	/** One session of the app: its callback and what it has published. */
	private static class Session {
		ISessionCallback callback;
		String packageName;
		long flags;
		MediaMetadata metadata;
		PlaybackState state;
		List<MediaSession.QueueItem> queue;
		ISessionController controller;
	}

	private static final List<Session> sessions = new ArrayList<>();
	private static final List<Activity> activities = new ArrayList<>();
	/** per controller: the metadata and queue it was last given */
	private static final Map<MediaController, Object[]> delivered = new WeakHashMap<>();

	/**
	 * Connects the session manager of the given context to this media session service (Robolectric's
	 * MediaSessionManager shadow gives it a service that does nothing) and follows the app's activities.
	 */
	static void install(Context context) {
		sessions.clear();
		activities.clear();
		ReflectionHelpers.setField(context.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService",
				proxy(ISessionManager.class, (name, a) -> name.equals("createSession") ? createSession((String) a[0], (ISessionCallback) a[1]) : null));
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
			public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
			public void onActivityStarted(Activity activity) { }
			public void onActivityResumed(Activity activity) { }
			public void onActivityPaused(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
		});
	}

	private static ISession createSession(String packageName, ISessionCallback callback) {
		Session s = new Session();
		s.callback = callback;
		s.packageName = packageName;
		s.controller = proxy(ISessionController.class, (name, a) -> control(s, name, a));
		sessions.add(s);
		return proxy(ISession.class, (name, a) -> {
			switch (name) {
				case "getController": return s.controller;
				case "setFlags": s.flags = (Integer) a[0]; break;
				case "setMetadata": s.metadata = (MediaMetadata) a[0]; break;
				case "setPlaybackState": s.state = (PlaybackState) a[0]; break;
				case "resetQueue": s.queue = null; break;
				case "getBinderForSetQueue": return new ParcelableListBinder<>(MediaSession.QueueItem.class, q -> s.queue = q);
				case "destroySession": sessions.remove(s); break;
			}
			return null;
		});
	}

	/** A controller's call: questions are answered from the session, commands go to its callback. */
	private static Object control(Session s, String name, Object[] a) throws Exception {
		switch (name) {
			case "getPackageName": return s.packageName;
			case "getFlags": return s.flags;
			case "getMetadata": return s.metadata;
			case "getPlaybackState": return s.state;
			case "getQueue": return s.queue == null ? null : new ParceledListSlice<>(s.queue);
			case "registerCallback": case "unregisterCallback": return null;
			case "sendMediaButton":
				s.callback.onMediaButtonFromController((String) a[0], Process.myPid(), Process.myUid(),
						new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.os.Parcelable) a[1]));
				return true;
		}
		String target = name.equals("sendCommand") ? "onCommand" : name.equals("sendCustomAction") ? "onCustomAction"
				: name.equals("skipToQueueItem") ? "onSkipToTrack" : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : ISessionCallback.class.getMethods()) {
			if (m.getName().equals(target) && m.getParameterCount() == a.length + 2) {
				Object[] args = new Object[a.length + 2];
				args[0] = a[0];
				args[1] = Process.myPid();
				args[2] = Process.myUid();
				System.arraycopy(a, 1, args, 3, a.length - 1);
				m.invoke(s.callback, args);
			}
		}
		return null;
	}

	/** One tick: the controllers of the app's activities get what their session published since. */
	static void deliver() {
		for (Activity activity : new ArrayList<>(activities)) {
			MediaControllerCompat compat = MediaControllerCompat.getMediaController(activity);
			if (compat == null)
				continue;
			MediaController controller = (MediaController) compat.getMediaController();
			for (Session s : sessions) {
				if (controller.getSessionToken().getBinder() != s.controller)
					continue;
				Object[] last = delivered.computeIfAbsent(controller, c -> new Object[2]);
				ShadowMediaController shadow = Shadow.extract(controller);
				if (last[0] != s.metadata) {
					last[0] = s.metadata;
					shadow.setMetadata(s.metadata);
					shadow.executeOnMetadataChanged(s.metadata);
				}
				if (last[1] != s.queue) {
					last[1] = s.queue;
					for (MediaController.Callback callback : shadow.getCallbacks())
						callback.onQueueChanged(s.queue);
				}
			}
		}
	}

	private interface Handler {
		Object call(String name, Object[] args) throws Exception;
	}

	/** An implementation of a binder interface: asBinder gives a local binder, other calls go to the handler. */
	@SuppressWarnings("unchecked")
	private static <T extends IInterface> T proxy(Class<T> type, Handler handler) {
		Binder binder = new Binder();
		Object[] self = new Object[1];
		self[0] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			if (m.getName().equals("asBinder"))
				return binder;
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
			Object r = handler.call(m.getName(), a == null ? new Object[0] : a);
			Class<?> t = m.getReturnType();
			if (r != null || !t.isPrimitive() || t == void.class)
				return r;
			return t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : (Object) 0;
		});
		binder.attachInterface((IInterface) self[0], type.getName());
		return (T) self[0];
	}
}
