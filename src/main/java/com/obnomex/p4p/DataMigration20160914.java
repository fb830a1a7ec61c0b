package com.obnomex.p4p;

import android.content.Context;

import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;

import java.io.File;

/**
 * Reads the stores as they were kept before the storage change of 2016-09-14, so their content
 * can be taken over when the current store does not exist yet. Back then the files in the app's
 * files directory were named after the store user's id and the Wi-Fi MAC address (which Android
 * 6 and later no longer reveal, hence the change to ANDROID_ID based names):
 * <ul>
 * <li>settings: MD5(uid + mac + ".settings")</li>
 * <li>P4P cache: MD5(uid + mac + ".p4pcache" + "." + countryCode)</li>
 * <li>subscriptions: MD5(uid + mac + ".abomodel")</li>
 * <li>archive: MD5(uid + mac + ".archivemodel")</li>
 * </ul>
 * all encrypted with C.SS_SETTINGS_SK(uid + ANDROID_ID), without the extra hardware binding. The
 * MAC's casing is the one an old settings file exists for. Each method returns the loaded old
 * store, or null when there is none (no MAC, no file, or it does not decrypt).
 */
public class DataMigration20160914 {

	private static DataMigration20160914 mSingleton;

	private String mMac;
	private boolean mMacLooked = false;

	public static synchronized DataMigration20160914 get() {
		if (mSingleton == null)
			mSingleton = new DataMigration20160914();
		return mSingleton;
	}

	protected DataMigration20160914() {
	}

	public CryptedStorage loadOldSettingsCryptedStorage() {
		return loadOld(".settings");
	}

	public CryptedStorage loadOldP4PCacheCryptedStorage(String countryCode) {
		return loadOld(".p4pcache." + countryCode);
	}

	public CryptedStorage loadOldAboModelCryptedStorage() {
		return loadOld(".abomodel");
	}

	public CryptedStorage loadOldArchiveModelCryptedStorage() {
		return loadOld(".archivemodel");
	}

	protected CryptedStorage loadOld(String suffix) {
		try {
			String mac = oldMac();
			if (mac == null)
				return null;
			String uid = userId();
			Context ctx = App.get().getApplicationContext();
			String fileName = Settings.calculateMD5(uid + mac + suffix);
			if (!new File(ctx.getFilesDir(), fileName).isFile())
				return null;
			CryptedStorage old = new CryptedStorage(ctx, fileName, C.get.SS_SETTINGS_SK(uid + Settings.getDeviceIdentifier()));
			old.setHardwareEnc(false);
			return old.load() ? old : null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * The Wi-Fi MAC in the casing of the old settings file, looked up once (from the sources that
	 * don't need Wi-Fi switched on); null when there is none.
	 */
	protected synchronized String oldMac() {
		if (!mMacLooked) {
			mMacLooked = true;
			String mac = Settings.getWifiMacAddressAndroid6FromFile();
			if (mac == null)
				mac = Settings.getWifiMacAddressAndroid6();
			if (mac != null && !mac.equalsIgnoreCase(Settings.ANDROID_6_MAC))
				mMac = Settings.matchMacAddressWithSettingsFile(mac);
		}
		return mMac;
	}

	protected static String userId() {
		return PayLib.get() == null ? "NULL_ACCOUNT_UID" : PayLib.get().getCurrentUserId();
	}
}
