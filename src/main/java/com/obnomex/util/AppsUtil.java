/*
 * Helpers around installed packages. getAppProps reads another app's install state, launch intent
 * and version into an AppProps value, which can then start the app or open its store page through
 * the Google Play or Amazon links built here. Other helpers find this process's entry among
 * running processes and test whether a launch URI starts with a given scheme. Receivers are
 * registered with an export flag from API 33 on, and a PendingIntent token can mark a broadcast as
 * sent from this package.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.obnomex.p4p.App;

import java.util.Iterator;
import java.util.List;

public class AppsUtil
{
	/**
	 * Instances come only from getAppProps through the private constructor.
	 */
	public static class AppProps
	{
		private String	mPackageName;
		private boolean	mInstalled;

		private Intent	 mIntent;
		private String	 mVersionName;
		/**
		 * Stays -1, and mVersionName stays null, when no PackageInfo was read, as for a package
		 * that is not installed.
		 */
		private long	 mVerionCode;

		private AppProps(String packageName, boolean installed, Intent intent)
		{
			mPackageName = packageName;
			mInstalled = installed;
			mIntent = intent;
			mVerionCode = -1;
			mVersionName = null;
		}

		void setVersion(String versionName, long versionCode)
		{
			mVersionName = versionName;
			mVerionCode = versionCode;
		}

		/**
		 * An installed app can still have no launch intent, so check this rather than isInstalled
		 * before calling startApp.
		 */
		public boolean canLaunch()
		{
			return mIntent != null;
		}

		public Intent getLaunchIntent()
		{
			return mIntent;
		}

		public long getVerionCode()
		{
			return mVerionCode;
		}

		public String getVersionName()
		{
			return mVersionName;
		}

		/**
		 * Any failure, including no activity able to view the link, is swallowed and reported as
		 * false; FLAG_ACTIVITY_NEW_TASK starts the store in its own task.
		 */
		public boolean gotoStore(Activity target, boolean amazon)
		{
			boolean res = false;
			try
			{
				String link = AppsUtil.getStoreLink(amazon, mPackageName);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(link));
				target.startActivity(i);
				res = true;
			}
			catch (Throwable tr)
			{
			}

			return res;
		}

		public boolean isInstalled()
		{
			return mInstalled;
		}

		/**
		 * Any Throwable from startActivity is swallowed and turned into false, so callers never
		 * see an exception.
		 */
		public boolean startApp(Activity target)
		{
			boolean res = false;
			try
			{
				target.startActivity(mIntent);
				res = true;
			}
			catch (Throwable tr)
			{
			}

			return res;
		}

	}

	public static final String	AMAZON_APPSTORE_LINK_PREFFIX	= "http://www.amazon.de/gp/mas/dl/android?p=";
	public static final String	GOOGLE_PLAY_STORE_LINK_PREFFIX	= "https://play.google.com/store/apps/details?id=";

	public static final String getAmazonStoreLink(String packageName)
	{
		return AMAZON_APPSTORE_LINK_PREFFIX + packageName;
	}

	/**
	 * Asks the PackageManager for the package and its launch intent. Any Throwable, including
	 * NameNotFoundException for a missing package, yields props marked not installed, with no
	 * intent and no version.
	 */
	public static final AppProps getAppProps(Context caller, String packageName)
	{
		PackageManager pm = caller.getPackageManager();

		AppProps res = null;
		try
		{
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			res = new AppProps(packageName, true, intent);

			if (pi != null)
			{
				res.setVersion(pi.versionName, pi.versionCode);
			}
		}
		catch (Throwable tr)
		{
			res = new AppProps(packageName, false, null);
		}

		return res;
	}

	public static final String getGooglePlayStoreLink(String packageName)
	{
		return GOOGLE_PLAY_STORE_LINK_PREFFIX + packageName;
	}

	/**
	 * Matches this process's pid against the ActivityManager's running-process list and returns
	 * that entry, or null when nothing matches or any step throws.
	 */
	public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(Context context)
	{
		ActivityManager.RunningAppProcessInfo ret = null;

		try
		{
			int pid = android.os.Process.myPid();

			ActivityManager actvityManager = (ActivityManager)
					context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> pidsTasks =
					actvityManager.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> iter = pidsTasks.iterator();

			ActivityManager.RunningAppProcessInfo info = null;
			while (iter.hasNext())
			{
				info = iter.next();
				if (info.pid == pid)
				{
					ret = info;
					// Pids are unique among running processes, so the first match is the answer.
					break;
				}
			}
		}
		catch (Throwable tr)
		{
			// just ignore
		}

		return ret;
	}

	/**
	 * For example amazon false with "com.example" gives the Google Play prefix followed by
	 * com.example.
	 */
	public static final String getStoreLink(boolean amazon, String packageName)
	{
		if (amazon)
			return getAmazonStoreLink(packageName);
		else
			return getGooglePlayStoreLink(packageName);
	}

	public static final AppProps getThisAppProps()
	{
		// Uses App.get() both as the Context and as the source of the package name to look up.
		return getAppProps(App.get(), App.get().getPackageName());
	}

	/**
	 * Only NameNotFoundException is caught here, so other PackageManager failures propagate,
	 * unlike getAppProps.
	 */
	public static final boolean isAppInstalled(Context context, String packageName)
	{
		boolean res = false;

		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			res = true;
		}
		catch (PackageManager.NameNotFoundException exc)
		{
		}

		return res;
	}

	/**
	 * Registers the receiver with the export flag (Context.RECEIVER_EXPORTED or
	 * RECEIVER_NOT_EXPORTED) from API 33 on; older versions take no flag.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags)
	{
		// Below API 33 the flags value is dropped and the two-argument form is used.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, flags);
		else
			context.registerReceiver(receiver, filter);
	}

	/**
	 * Extra key under which putSenderToken stores the PendingIntent and isSentByThisPackage reads
	 * it back.
	 */
	private static final String EXTRA_SENDER_TOKEN = "appsUtilSenderToken";

	/**
	 * Adds a token to a broadcast that proves this package sent it; a receiver that below API 33
	 * cannot be registered as not exported checks it with isSentByThisPackage.
	 */
	public static void putSenderToken(Context context, Intent intent)
	{
		// The system records the creating package in a PendingIntent, and getCreatorPackage
		// reports it. FLAG_IMMUTABLE keeps the receiving side from filling in the wrapped intent.
		intent.putExtra(EXTRA_SENDER_TOKEN, PendingIntent.getBroadcast(context, 0,
				new Intent(context.getPackageName() + ".SENDER_TOKEN").setPackage(context.getPackageName()),
				PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * Returns false when the extra is missing or is not a PendingIntent, and true only when its
	 * creator package equals this package's name.
	 */
	public static boolean isSentByThisPackage(Context context, Intent intent)
	{
		Object token = intent.getParcelableExtra(EXTRA_SENDER_TOKEN);
		return token instanceof PendingIntent
				&& context.getPackageName().equals(((PendingIntent) token).getCreatorPackage());
	}

	public static boolean wasApplicationStartedByURLSchame(final Intent i, final String urlSchema)
	{
		boolean res = false;

		final Uri data = i.getData();
		if (data != null)
		{
			final String url = data.toString();
			if (url.startsWith(urlSchema))
				res = true;
		}

		return res;
	}

}
