/*
 * Keeps one encrypted key/value settings store per user and device, built on CryptedStorage and
 * reached through the static get(). initForUser must run first: it looks up a WLAN MAC address,
 * derives the store's file name and key from the user id plus either that MAC or the ANDROID_ID,
 * and also opens the matching P4PCache. The MAC search tries the sysfs file, then the network
 * interface, matching each candidate in lower and then upper case against existing settings files,
 * and caches the answer in static fields shared by every instance. The integer constants are
 * storage keys; other helpers derive device ids, locale, currency, language and network state.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;

import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encrypted settings singleton
 **/
public class Settings extends CryptedStorage {

    public static final String DBG_TAG = "Settings";
    /**
     * When true, each step of the MAC search is written to the in-memory log kept by log().
     */
    public static final boolean DBG_MAC=false;
	public static final boolean EMULATE_ANDROID_6_MAC = false;

	/**
	 * getOldUDID never saves a UDID for this address, and initForUser uses it on SDK R and newer
	 * when no MAC is found.
	 */
	public static final String ANDROID_6_MAC = "02:00:00:00:00:00";
	
	/**
	 * Fallback for getCountryCode and the country passed to P4PCache.init; it is a mutable static,
	 * so changing it affects every later call.
	 */
	public static String DEFAULT_COUNTRY_CODE = "de";

	public static String DEFAULT_LOCALE_FOR_COUNTRY_CODE = "de_DE";

	/**
	 * Length of a colon-separated MAC of six two-digit hex bytes: 6*2 digits + 5 colons = 17.
	 */
	private static final int MAC_ADDR_LENGTH = 17;

	public static final String SETTINGS_FILE_NAME = ".settings";

	// Common settings keys
	public static final int CURRENT_COUNTRY_CODE	= 1;
	/**
	 * Each key number selects one entry in the CryptedStorage, so numbers must stay distinct; two
	 * constants with the same number would read and write the same value.
	 */
	public static final int PDF_PLACES_JSON_UPDATE = 2;
	public static final int LAST_SERVER_URL		= 3;
	public static final int CRASH_REPORTER_SERVER_URL = 4;
	public static final int CURRENT_REGION_CODE	= 5;
	public static final int ADVERTS_JSON_UPDATE	= 6;
	public static final int CATEGORIES_JSON_UPDATE	= 7;
	
	// Hint - es muss immer für die aktuelle Version ein Setting abgelegt werden, damit der Nutzer über Änderungen informiert werden kann
	public static final int HELLO_MESSAGE_LAST_VERSION	= 8;
	public static final int RICHMEDIA_ICONS_ZIP_UPDATE = 9;
	public static final int BUNDLE_PRODUCTS_JSON_UPDATE = 10;
	public static final int APP_ID = 11;
    public static final int APP_ID_UNREGISTER_DEVICE = 13;
    public static final int SSO_ID = 12;
	public static final int TUTORIAL_LAST_VERSION = 14;
	public static final int P4P_SSO_ID = 15;
    public static final int USER_SSO_TOKEN = 16;
    public static final int SAVED_UDID = 17;
    public static final int SAVED_ALT_UDID = 18;


    // Amazon IAP timestamps
	public static final int AMAZON_IAP_OFFSET = 200;

    /**
     * Written by initForUser, so the MAC that built the file name is also kept inside the store.
     */
    public static final int WIFI_MAC = 201;

    public static final int MAIN_JSON_DATA = 100;


	// Data content
	public static final int PDF_PLACES_JSON_DATA = 101;
	public static final int ADVERTS_JSON_DATA = 102;
	public static final int CATEGORIES_JSON_DATA = 103;
	public static final int BUNDLE_PRODUCTS_JSON_DATA = 104;

	private String mCountryCode = "de";

	/**
	 * Fallback for getCurrentLanguage; static, so setDefaultLanguage on any instance changes it
	 * for all.
	 */
	private static String mCurrentLanguage = "de";
	/**
	 * Starts true, so the network counts as confirmed until runNetworkTest is called;
	 * AtomicBoolean because the test callback sets it from HttpHelper.
	 */
	private static AtomicBoolean mInetConnectionConfirmed=new AtomicBoolean(true);

	/**
	 * Languages getCurrentLanguage may return; replaceable through setSupportedLanguages.
	 */
	private static String[] mSupportedLanguages = { "de", "en", "fr", "cs", "es",  "pl",
			"tr" };

	private String		mUDID = null;
	/**
	 * User id that mUDID was computed from on the device-check path of getUDID, so a user change
	 * triggers recomputation.
	 */
	private String		mUIDinUDID;
	/**
	 * MAC this store was opened with; initForUser compares it to decide whether to reopen the
	 * store.
	 */
	private String		mMacAddr;

	private String mPrintAboServiceUrl = C.get.PRINT_ABO_DE_URL;

	/**
	 * Reused by every getDateDay call, which overwrites its fields each time.
	 */
	private Calendar mDateDayCal = Calendar.getInstance();

	/**
	 * Once non-null, getWifiMacAddressImp returns it for every later lookup; static, so it
	 * outlives any Settings instance.
	 */
	private static String mMacCached = null;
	/**
	 * MD5 of the found MAC in the opposite case to the chosen one, plus BUNDLE_ID; set as a side
	 * effect of the MAC search.
	 */
	private static String mAltUDID = null;


    /**
     * Diagnostic text collected by log(); hasNetwork clears it on each call.
     */
    private static StringBuffer mLog = new StringBuffer();

	protected Date mLastAppInitTaskDate;

	/**
	 * MD5 hex digest of a string
	 * @param buffer
	 */

	public static String calculateMD5(String buffer)
	{
		// Stays null only if the runtime offers no MD5 algorithm.
		String out = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so for non-ASCII input the digest
			// depends on it.
			md.update(buffer.getBytes());
			byte[] digest = md.digest();

			StringBuffer result = new StringBuffer();
			for (byte b : digest) {
				// b & 0xFF turns the signed byte into 0..255: byte -1 gives "ff", byte 10 gives
				// "a", which the loop pads to "0a", so every byte yields two digits and the result
				// is 32 characters.
				String b_str = Integer.toHexString(b&0xFF);
				while(b_str.length() < 2) {
					b_str = '0' + b_str;
				}
				result.append(b_str); // making it base
				// 16
			}
			out = result.toString();
		}
		catch (NoSuchAlgorithmException e) {
			out = null;
		}

		return out;
	}

	/**
	 * MD5 hex digest of a byte array
	 * @param orig
	 * @return
	 */
	public static String calculateMD5(byte[] orig) {
		// Same lower-case hex encoding as the String overload, applied to raw bytes; null if MD5
		// is unavailable.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(orig);
			byte[] digest = md.digest();
			StringBuffer result = new StringBuffer();
			for (byte b : digest) {
				String b_str = Integer.toHexString(b & 0xFF);
				while (b_str.length() < 2) {
					b_str = '0' + b_str;
				}
				result.append(b_str); // making it base
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}




    /**
     *
     * Reads the WLAN MAC address; if it is not available, WLAN is switched on
     * for a short time and restored afterwards.
     *
     * @param context
     * @return
     */
    public static String getWifiMacAddress(Context context) {
        // Any Throwable, such as a null WifiManager or a refused WLAN change, makes the method
        // return null.
        try {
            WifiManager wiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            String mac;
            mac=getWifiMacAddressImp(wiMan);
            // WLAN state is captured before the toggle below, so it can be put back afterwards.
            boolean isWiFiEnabled = wiMan.isWifiEnabled();
            if(mac==null) {
                if (wiMan.setWifiEnabled(true)) {  //prüfen ob WLAN einmal aktiviert werden kann
                    // Polls up to 50 times at 50 ms, about 2.5 seconds at most, stopping as soon
                    // as a MAC appears.
                    int retryCount = 50;
                    do {
                        int sleepIntervalMillisecs = 50;
                        retryCount--;
                        try {
                            Thread.sleep(sleepIntervalMillisecs);
                        } catch (Exception ex) {
                        }
                        mac = getWifiMacAddressImp(wiMan);
                    } while (mac == null && retryCount > 0);
                    // Restores the earlier WLAN state whether or not a MAC was found; this only
                    // runs when enabling succeeded.
                    wiMan.setWifiEnabled(isWiFiEnabled);
                }
            }
            return mac;

        } catch (Throwable ex) {}
        return null;
    }

	/**
	 * Returns the cached result first, so the search below repeats only until it once produces a
	 * non-null value.
	 */
	private static String getWifiMacAddressImp(WifiManager wiMan) {
		if (mMacCached != null)
			return mMacCached;

		try {
			// This value is only logged; macAddress is reassigned before it is used.
			String macAddress = wiMan.getConnectionInfo().getMacAddress();
			if (DBG_MAC) Settings.log("WifiInfo MacAddr:"+macAddress);

			// In Android 6 (M) there is a bug: the method getMacAddress from WifiInfo class returns always the same MAC 02:00:00:00:00:00.
			// The workaround is to read the MAC from the file "/sys/class/net/wlan0/address"
			String wlanMacFromFile = getWifiMacAddressAndroid6FromFile();
			if (DBG_MAC) Settings.log("FileNet:"+wlanMacFromFile);
			String knownMacFromOldSettingsFileName=null;
			String foundMac = null;
			// A candidate is accepted at once only if a settings file for the current user already
			// exists under its lower- or upper-case form.
			if (wlanMacFromFile != null) {
                knownMacFromOldSettingsFileName = matchMacAddressWithSettingsFile(wlanMacFromFile);
                foundMac = wlanMacFromFile;
				if (DBG_MAC) Settings.log("FileNet MacAddr:"+knownMacFromOldSettingsFileName);
			}

			// Caching the exact case that matched makes later calls derive the same settings file
			// name.
			if (knownMacFromOldSettingsFileName != null) {
				mMacCached = knownMacFromOldSettingsFileName;
				return knownMacFromOldSettingsFileName;
			}

			// Otherwise read the MAC directly from the NetworkInterface
			macAddress = getWifiMacAddressAndroid6();
			if (DBG_MAC) Settings.log("NetInterface:"+macAddress);
			if (macAddress != null) {
				knownMacFromOldSettingsFileName = matchMacAddressWithSettingsFile(macAddress);
				foundMac = macAddress;
				if (DBG_MAC) Settings.log("NetInterface MacAddr:"+knownMacFromOldSettingsFileName);
			}

			// No settings file matches: use the found MAC in the case used by the manufacturer
			if (knownMacFromOldSettingsFileName == null && foundMac != null) {
				// With no matching file, case is picked by manufacturer: upper case when
				// Build.MANUFACTURER contains the tested string, lower otherwise, and mAltUDID
				// takes the opposite case.
				String manufacturer = Build.MANUFACTURER;
				if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
					knownMacFromOldSettingsFileName = foundMac.toUpperCase();
					mAltUDID = Settings.calculateMD5 (knownMacFromOldSettingsFileName.toLowerCase() + C.get.BUNDLE_ID);
				} else {
					knownMacFromOldSettingsFileName = foundMac.toLowerCase();
					mAltUDID = Settings.calculateMD5 (knownMacFromOldSettingsFileName.toUpperCase() + C.get.BUNDLE_ID);
				}
			}

			// If neither source gave a MAC, null is cached, which leaves the next call free to
			// search again.
			mMacCached = knownMacFromOldSettingsFileName;

			if (DBG_MAC) Settings.log("Return macadress:"+mMacCached);

			return mMacCached;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Online only when an active network exists and is both connected and available; the log is
	 * cleared first and then records each checked value.
	 */
	public static boolean hasNetwork() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		clearLog();
		log("NI: " + (ni == null ? "NULL" : "OK"));

		if (ni != null) {
			log("Available: " + ni.isAvailable());
			log("isConnected: " + ni.isConnected());
			log("isConnecting: " + ni.isConnectedOrConnecting());
		}

		boolean netResult = ni != null && ni.isConnected() && ni.isAvailable();

		log("netResult: " + netResult);

		return netResult;
	}

	/**
	 * Appends one line; the buffer grows until clearLog or the next hasNetwork.
	 */
	public static void log(String str) {
        mLog.append(str);
        mLog.append('\n');
	}

	public static void clearLog() {
        mLog.setLength(0);
	}

	public static String getLog() {
        return mLog.toString();
	}

    /**
     * When PayLib.get() is null a fixed account string takes the uid part of the file name;
     * otherwise the current PayLib user id is used.
     */
    public static String matchMacAddressWithSettingsFile(String mac) {
        String pdfUid = PayLib.get() == null ? "NULL_ACCOUNT_UID" : PayLib.get().getCurrentUserId();
        String result = null;
        // Probes existence by opening the file in app-private storage: lower case first, then
        // upper case; any failure moves on, and if both fail the result is null. On a match,
        // mAltUDID hashes the other case plus BUNDLE_ID.
        try {
            mac = mac.toLowerCase();
            String settingsFileName = genSettingsFileName (pdfUid, mac);
            FileInputStream fis = App.get().openFileInput(settingsFileName);
            fis.close();
            result = mac;
            mAltUDID = Settings.calculateMD5 (mac.toUpperCase() + C.get.BUNDLE_ID);
        } catch (Throwable ex) {
            try {
                mac = mac.toUpperCase();
                String settingsFileName = genSettingsFileName (pdfUid, mac);
                FileInputStream fis = App.get().openFileInput(settingsFileName);
                fis.close();
                result = mac;
                mAltUDID = Settings.calculateMD5 (mac.toLowerCase() + C.get.BUNDLE_ID);
            } catch (Throwable ex2) {
            }
        }
        return result;
    }

    static AtomicBoolean getInetConnectionConfirmed() {
        return mInetConnectionConfirmed;
    }

    public static boolean networkConnecionConfirmed() {
        return mInetConnectionConfirmed.get(); 
    }

    /**
     * Marks the connection unconfirmed until the callback reports; the callback stores each result
     * and returns -1 once confirmed and 10000 otherwise, values HttpHelper interprets.
     */
    public static void runNetworkTest(String urlStr) {
        mInetConnectionConfirmed.set(false);
        HttpHelper.runConnectionTest(urlStr,true, new HttpHelper.HttpConnectionTestCallback() {

            @Override
            public int onHttpConnectionTestResult(boolean confirmed, int testCount) {
                Settings.getInetConnectionConfirmed().set(confirmed);
                return (confirmed) ? -1 : 10000;
            }

        });
    }

	/**
	 * User id this store was opened for; initForUser compares it to decide whether to reopen.
	 */
	private String mUID;

    /**
     * MD5 hex of uid + ANDROID_ID + type, so each user, device and type ("settings", "p4pcache")
     * gets a distinct 32-character name.
     */
    public static String genDeviceSpecificFileName(String uidstr, String typeString) {
        String sddeviceIdentifier = getDeviceIdentifier();
        String finalString = uidstr + sddeviceIdentifier + typeString;
        String finalHashName = calculateMD5(finalString);
        return finalHashName;
    }


	/**
	 * The MAC's case enters the hash, so "aa:…" and "AA:…" give different file names; this is why
	 * the MAC search tries both cases.
	 */
	private static String genSettingsFileName(String uid, String mac) {
		// mac.toLowerCase() NOT allowed !!!!!
		String finalString = uid + mac + SETTINGS_FILE_NAME;
		String finalHashName = calculateMD5(finalString);
		return finalHashName;
	}

	/**
	 * Current store; null until initForUser first runs, then replaced whenever a new user or MAC
	 * requires it.
	 */
	private static Settings smSingleton;

	/**
	 * Returns false and keeps the store when the uid matches and there is no MAC now, no stored
	 * MAC, or the same MAC. Otherwise it builds a new store named by hashing uid + MAC, keyed by
	 * uid + the given identifier instead of ANDROID_ID, and returns true.
	 */
	public static boolean initForUser(Context context, String uid, String simulateSDdeviceIdentifier) {
		String mac = getWifiMacAddress(context);
		// Below SDK R mac can stay null; string concatenation then puts the text "null" into the
		// file name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mac==null)
			mac = ANDROID_6_MAC;

        // if called for the same user, mac address plus SS are already loaded
        if (smSingleton != null) {
            if (smSingleton.mUID.equals(uid)) {
                if (mac == null) {
                    // cannot get mac address this time. We keep current settings instead of resetting guest to have a fair chance to
                    // get mac address next time
                    return false;
                }

                // A store opened without a MAC is kept for the same user even when a MAC becomes
                // available later.
                if (smSingleton.mMacAddr == null || smSingleton.mMacAddr.equals(mac)) {
                    return false;
                }
            }
        }

        C.get.clearUDID_Dependent();

        String settingsFilename = genSettingsFileName(uid, mac);
        smSingleton = new Settings(settingsFilename, C.get.SS_SETTINGS_SK(uid+simulateSDdeviceIdentifier));
		smSingleton.mUID = uid;
        smSingleton.mMacAddr = mac;
        smSingleton.setString(WIFI_MAC,mac);

        {
            // The cache file name is uid + MAC in plain text, not hashed like the settings file
            // name.
            String cacheFilename = uid + mac + ".p4pcache";
            P4PCache.init(cacheFilename, DEFAULT_COUNTRY_CODE, C.get.SS_SETTINGS_SK(uid+simulateSDdeviceIdentifier));
        }
        return true;
	}

	/**
	 * Same reuse rules as the overload above, but both file names come from
	 * genDeviceSpecificFileName, so they depend on uid and ANDROID_ID rather than the MAC; the MAC
	 * is still stored and compared.
	 */
	public static boolean initForUser(Context context, String uid) {
		String mac = getWifiMacAddress(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mac==null)
			mac = ANDROID_6_MAC;

        String sddeviceIdentifier = getDeviceIdentifier();

        // if called for the same user, mac address plus SS are already loaded
        if (smSingleton != null) {
            if (smSingleton.mUID.equals(uid)) {
                if (mac == null) {
                    // cannot get mac address this time. We keep current settings instead of resetting guest to have a fair chance to
                    // get mac address next time
                    return false;
                }

                if (smSingleton.mMacAddr == null || smSingleton.mMacAddr.equals(mac)) {
                    return false;
                }
            }
        }

        C.get.clearUDID_Dependent();

        String settingsFilename = genDeviceSpecificFileName(uid, "settings");
        smSingleton = new Settings(settingsFilename, C.get.SS_SETTINGS_SK(uid+sddeviceIdentifier));
		smSingleton.mUID = uid;
        smSingleton.mMacAddr = mac;
        smSingleton.setString(WIFI_MAC,mac);

        {
            String cacheFilename = genDeviceSpecificFileName(uid, "p4pcache");
            P4PCache.init(cacheFilename, DEFAULT_COUNTRY_CODE, C.get.SS_SETTINGS_SK(uid+sddeviceIdentifier));
        }
        return true;
	}

	/**
	 * Loading runs here, so a new store holds either its saved file or, if that fails, the
	 * migrated older storage.
	 */
	private Settings(String fnWithoutSettings, byte[] simmetricKey) {
		super(App.get().getApplicationContext(), fnWithoutSettings,simmetricKey);

		long start=System.currentTimeMillis();
        if (load()) {
            isEmpty();
        }
	}

	/**
	 * Returns the saved UDID when present; otherwise hashes MAC + BUNDLE_ID and saves it only for
	 * a real MAC. With the fixed address or no MAC it returns null and saves nothing, so a later
	 * call can still save one; the App device check returns null first.
	 */
	public String getOldUDID() {
		if (App.get().AMAZON_KINDLE())
			return null;

		String UDID = null;
		if (isSetString(SAVED_UDID)) {
			UDID = getString(SAVED_UDID);
			return UDID;
		}

		String macAddr = getWifiMacAddress();
		if (macAddr != null) {
			UDID = calculateMD5(macAddr+C.get.BUNDLE_ID);
			if (macAddr.equalsIgnoreCase(ANDROID_6_MAC) == false) {
				// Only a real MAC gives a UDID that is saved and returned
				setString(SAVED_UDID, UDID);
				save();
				return UDID;
			}
		}

		return null;
	}

	/**
	 * Saves before notifying. Fires when a non-null id differs from the old one ignoring case, or
	 * replaces null; clearing to null never fires, and "abc" to "ABC" stays silent.
	 */
	public void setAppId(String newAppId) {
		String oldAppId = getAppId();
		setString(APP_ID, newAppId);
		save();

		if ((newAppId != null && oldAppId != null && oldAppId.equalsIgnoreCase(newAppId) == false) ||
			newAppId != null && oldAppId == null) {
			App.get().fireOnAppIdChanged(newAppId, oldAppId);
		}
	}

	public String getAppId() {
		return getString(APP_ID, null);
	}

	/**
	 * Fires when either value is non-null and they differ, so null→"x", "x"→null and "x"→"y"
	 * notify while null→null and "x"→"x" do not; unlike setAppId the check is case-sensitive.
	 */
	public void setP4PSsoId(String ssoId) {
		String oldSsoId = getP4PSsoId();
		setString(P4P_SSO_ID, ssoId);
		save();

		if ((ssoId != null || oldSsoId != null) &&
				(ssoId == null || ssoId.equals(oldSsoId) == false)) {
			App.get().fireOnSsoIdChanged(ssoId);
		}
	}

	public String getP4PSsoId() {
		return getString(P4P_SSO_ID, null);
	}

	public String getWifiMacAddress() {
		return getWifiMacAddress(App.get().getApplicationContext());
	}

	public void setUserSsoToken(String userSsoToken) {
        setString(USER_SSO_TOKEN, userSsoToken);
        save();
    }

	public String getUserSsoToken() {
        String ssoToken = getString(USER_SSO_TOKEN, null);
        return ssoToken;
    }

    /**
     * Under the App device check the UDID is MD5(uid + BUNDLE_ID), recomputed whenever mUID
     * changes; otherwise it is MD5(ANDROID_ID + BUNDLE_ID), computed once per instance.
     */
    public String getUDID() {
        if (App.get().AMAZON_KINDLE()) {
            if (mUID.equals(mUIDinUDID) == false) {
                mUIDinUDID = mUID;
                mUDID = calculateMD5(mUIDinUDID+C.get.BUNDLE_ID);
            }
            return mUDID;
        }

        if (mUDID == null) {
            String id = getANDROID_ID(App.get().getApplicationContext());
            mUDID = calculateMD5(id + C.get.BUNDLE_ID);
        }
        return mUDID;
    }

    /**
     * Gives "<udid> ( <old>; <md5 of MAC> )", or "<udid> ( <old> )" without a MAC, and plain
     * getUDID() when there is no old UDID; getOldUDID may save a UDID as a side effect.
     */
    public String getUDIDForFeedback() {
        String newMacAddress = getUDID();
        String oldUDID = getOldUDID();
        if (oldUDID != null) {
            // Attach MAC as well
            String macAddr = getWifiMacAddress();
            if (macAddr != null) {
                return newMacAddress + " ( " + oldUDID + "; " + calculateMD5(macAddr) + " )";
            } else {
                return newMacAddress + " ( " + oldUDID + " )";
            }
        }

        return getUDID();
    }

    public static String getANDROID_ID(Context ctx) {
        return Secure.getString( ctx.getContentResolver(), Secure.ANDROID_ID);
	}

	public static Settings get() {
		return smSingleton;
	}
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns "" if the package lookup fails.
	 */
	public static String getAppName(Context context) {
		PackageManager manager = context.getPackageManager();
		String pkgName = "";
		try {
			pkgName = manager.getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkgName;
	}

	public static String getAppVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		String version = "";
		try {
			version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns -1 if the package lookup fails.
	 */
	public static int getAppVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		int build = -1;
		try {
			build = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return build;
	}
	
	/**
	 * Decimal version code as text, or "" if the lookup fails.
	 */
	public static String getAppVersionCodeString(Context context) {
		PackageManager manager = context.getPackageManager();
		String build = "";
		try {
			build += manager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return build;
	}
	
	public static String getDeviceVersion() {
		return Build.MODEL;
	}

	/**
	 * ANDROID_ID of the App context; it feeds the device-specific file names and the store key.
	 */
	public static String getDeviceIdentifier() {
		String identifaceValue = getANDROID_ID(App.get());
		return identifaceValue;
	}

	public String getCountryCode() {
		String cc = getString(CURRENT_COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
		return cc;
	}


    /**
     * Time comes from App rather than the system clock, so getDateDay follows it too.
     */
    public Date getTime() {
		Date ret = App.get().getTime();
		return ret;
	}

	/**
	 * Midnight of the App-supplied time in the default time zone, e.g. 14:35:20.500 becomes
	 * 00:00:00.000 the same day.
	 */
	public Date getDateDay() {
		mDateDayCal.setTime(getTime());
		mDateDayCal.set(Calendar.HOUR_OF_DAY, 0);
		mDateDayCal.set(Calendar.MINUTE, 0);
		mDateDayCal.set(Calendar.SECOND, 0);
		mDateDayCal.set(Calendar.MILLISECOND, 0);
		return mDateDayCal.getTime();
	}

	/**
	 * Uses the system clock, unlike getTime.
	 */
	public void setLastAppInitTaskDate() {
		mLastAppInitTaskDate = new Date();
	}

	public Date getLastAppInitTaskDate() {
		return mLastAppInitTaskDate;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		mCurrentLanguage = defaultLanguage;
	}

	/**
	 * Case-sensitive match on the stored country code: "cz" maps to "cs_CZ", while "CZ" or "fr"
	 * fall back to the default locale.
	 */
	public String getLocaleForCountryCode() {
		String countryCode = getCountryCode();
		String lang = countryCode;
		if (lang.equals("de")) {
			return "de_DE";
		} else if (lang.equals("ch")) {
			return "de_CH";
		} else if (lang.equals("at")) {
			return "de_AT";
		} else if (lang.equals("cz")) {
			return "cs_CZ";
		} else if (lang.equals("es")) {
			return "es_ES";
		} else if (lang.equals("pl")) {
			return "pl_PL";
		} else if (lang.equals("tr")) {
			return "tr_TR";
		}
		return DEFAULT_LOCALE_FOR_COUNTRY_CODE;
	}


    /**
     * Only an app id of exactly 10 characters is written back after clearing; any other id is
     * lost, and no save() follows the restore here.
     */
    @Override
    public synchronized void clear() {
        String savedAppId = getString(APP_ID, null);
        super.clear();
        if (savedAppId != null && savedAppId.length() == 10) {
            // A valid app id survives clearing
            setString(APP_ID, savedAppId);
        }
    }



	/**
	 * Case-insensitive, unlike getLocaleForCountryCode; codes not listed, including "tr", give the
	 * euro sign.
	 */
	public String getCurrency() {
		String countryCode = getCountryCode();
		if (countryCode.equalsIgnoreCase("de"))
			return "€";
		else if (countryCode.equalsIgnoreCase("es"))
			return "€";
		else if (countryCode.equalsIgnoreCase("at"))
			return "€";
		else if (countryCode.equalsIgnoreCase("cz"))
			return "Kč";
		else if (countryCode.equalsIgnoreCase("ch"))
			return "CHF";
		else if (countryCode.equalsIgnoreCase("pl"))
			return "zł";
		else	// default
			return "€";
	}



	/**
	 * When the primary file cannot be loaded, the older encrypted storage from the migration
	 * helper is loaded instead and its result returned.
	 */
	@Override
	public synchronized boolean load() {
		if (super.load() == false) {
			// Migrate settings from the old storage
			return loadFrom(DataMigration20160914.get().loadOldSettingsCryptedStorage());
		}

		return true;
	}

	@Deprecated
	public String getPrintAboServiceURL() {
		return mPrintAboServiceUrl;
	}

	public void setPrintAboServiceURL(String url) {
		mPrintAboServiceUrl = url;
	}

	/**
	 * Two URLs in priority order: the CH URL first when the group's print country is "ch" in any
	 * case, the DE URL first otherwise, including null.
	 */
	public String[] getPrintAboServiceURLs(PdfGroup group) {
		String countryCode = group.getProperties().getPrintAboCountry();
		String []arr = null;
		if (countryCode != null && countryCode.equalsIgnoreCase("ch")) {
			arr = new String[] { C.get.PRINT_ABO_CH_URL, C.get.PRINT_ABO_DE_URL };
		} else {
			arr = new String[] { C.get.PRINT_ABO_DE_URL, C.get.PRINT_ABO_CH_URL };
		}
		return arr;
	}
	
	/**
	 * Order: device locale, else mCurrentLanguage; "ca" becomes "es"; a language not in the
	 * supported list yields mCurrentLanguage. E.g. locale "it" returns mCurrentLanguage.
	 */
	public static String getCurrentLanguage() {
		String currentLanguage = Locale.getDefault().getLanguage();
		if (currentLanguage == null || currentLanguage.length() == 0) {
			currentLanguage =  mCurrentLanguage;
		}

		final String ES_CA_BUG_STR = "ca";
		if (currentLanguage.equals(ES_CA_BUG_STR)) {
			// Catalan is treated as Spanish
			currentLanguage =  "es";
		}

		// Check if the language is supported; otherwise, set it to the default language
		for (int i = 0; i < mSupportedLanguages.length; i++) {
			String lang = mSupportedLanguages[i];
			if (lang.equals(currentLanguage))
				return currentLanguage;
		}

		return mCurrentLanguage;
	}

	/**
	 * Replaces the static list for every instance; the array itself is held, not copied.
	 */
	public void setSupportedLanguages(String []supportedLanguages) {
		mSupportedLanguages = supportedLanguages;
	}

	/**
	 *
 	 * @return MAC address o WIFI interface. Only works in Android 6 (M) and above (do not use under normal conditions; the method
	 * getMacAddress from WifiInfo class should be used instead).
	 */
	public static String getWifiMacAddressAndroid6() {
		// Only the interface named wlan0 counts; if it has no hardware address, null is returned
		// without looking further.
		String result = null;
		try {
			List<NetworkInterface> netInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface netInterface : netInterfaces) {
				if (netInterface.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = netInterface.getHardwareAddress();
					if (macBytes == null) {
						return null;
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two upper-case hex digits and a colon, e.g. 0x0A, 0xFF
						// give "0A:FF:"; the trailing colon is then dropped and the text
						// lower-cased.
						res1.append(String.format("%02X:",b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					result = res1.toString();
					result = result.toLowerCase();
					// Keeps the first six bytes; an address shorter than six bytes throws here,
					// and the catch turns that into null.
					result = result.substring(0, MAC_ADDR_LENGTH);
					return result;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}


	/**
	 * Keeps the first 17 characters of the file's first line in its original case; a missing file,
	 * short line or read error gives null.
	 */
	public static String getWifiMacAddressAndroid6FromFile() {
		String macAddr = null;

		try {
			BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
			String l = br.readLine();
			if (l != null && l.length() >= MAC_ADDR_LENGTH)
				macAddr = l.substring(0, MAC_ADDR_LENGTH);
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        return macAddr;
	}

}
