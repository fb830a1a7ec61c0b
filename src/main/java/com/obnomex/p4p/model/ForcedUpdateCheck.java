/*
 * Decides whether the running app version is too old and must be updated. It reads the Kindle, BB
 * or Android block from the app settings JSON in MainJSON, keeps the minVersion entries whose
 * values contain no letters, and picks the one whose key is the longest character prefix of the
 * device OS version, else the "default" entry. When the settings string, its parsing, the OS
 * block, the minVersion block or a matching entry is missing, it falls back to the single
 * per-platform minimum on MainJSON. A static diagnostic lists which minimum sample OS versions
 * would get from the live settings and from a built-in table.
 */
package com.obnomex.p4p.model;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcedUpdateCheck {
    public static final boolean DBG = false;
    public static final String DBG_TAG = "ForcedUpdateCheck";

    private MainJSON mainJSON;

    public boolean forceUpdate(String appVersion) {
        if(mainJSON.getAppSettingsJsonStr()==null){
            return oldForceUpdateCheck(appVersion);
        }
        JSONObject appSettingsJSON;
        try{
            appSettingsJSON = new JSONObject(mainJSON.getAppSettingsJsonStr());
        }
        catch (JSONException e){
            return oldForceUpdateCheck(appVersion);
        }
        // The settings key follows the platform flags, with Kindle checked before BlackBerry.
        String currentOs = App.get().AMAZON_KINDLE()
                ? "Kindle"
                : App.get().BLACKBERRY()
                ? "BB"
                : "Android";
        // optJSONObject gives null for a missing or non-object entry, which the overload turns
        // into the old check.
        JSONObject osSettingsJSON = appSettingsJSON.optJSONObject(currentOs);

        return forceUpdate(osSettingsJSON, appVersion);
    }

    private boolean forceUpdate(JSONObject platformSettingsJSON, String appVersion) {
        if(platformSettingsJSON==null){
            return oldForceUpdateCheck(appVersion);
        }
        JSONObject minVersionJSON = platformSettingsJSON.optJSONObject("minVersion");
        if(minVersionJSON==null){
            return oldForceUpdateCheck(appVersion);
        }
        HashMap<String, String> minVersionPerPlatformMap = new HashMap<String, String>();
        Iterator<String> iterator = minVersionJSON.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            // optString gives "" for a missing value; empty values and values with letters are
            // dropped here, so such an entry can never be chosen.
            String minVersion = minVersionJSON.optString(key);
            if(isValidVersionName(minVersion)){
                minVersionPerPlatformMap.put(key, minVersion);
            }
        }

        String minVersion = findMinVersionForThisSystem(minVersionPerPlatformMap);
        if(minVersion == null || minVersion.length() == 0){
            return oldForceUpdateCheck(appVersion);
        }
        // Forces an update only when VersionComparator.compare(minVersion, appVersion) returns -1,
        // the same test the old check applies.
        return VersionComparator.compare(minVersion, appVersion)==-1;
    }

    public ForcedUpdateCheck(MainJSON mainJSON)
    {
        super();
        this.mainJSON=mainJSON;
    }

    /**
     * Tries ever shorter prefixes of the OS version string, one character at a time. E.g. "4.1.11"
     * tries "4.1.11", "4.1.1", "4.1.", "4.1", "4." and "4" and returns the first key found; with
     * none it uses "default", else null.
     */
    private String findMinVersionForThisSystem(HashMap<String, String> minVersionPerPlatformMap){
        String currVersion = C.get.getAndroidOsVersion();
        // The empty prefix is never tried, and prefixes are cut by characters, not dot parts, so
        // "4.1.11" can match a key "4.1.1".
        for(int i = 0; i<currVersion.length(); ++i){
            String reducedVersion = currVersion.substring(0, currVersion.length()-i);
            if(minVersionPerPlatformMap.containsKey(reducedVersion)){
                return minVersionPerPlatformMap.get(reducedVersion);
            }
        }
        if(minVersionPerPlatformMap.containsKey("default")){
            return minVersionPerPlatformMap.get("default");
        }
        return null;
    }

    private String findMinVersionForThisSystemOld(HashMap<String, String> minVersionPerPlatformMap){
        String currVersion = C.get.getAndroidOsVersion();
        ArrayList<String> tree = new ArrayList<String>(Arrays.asList(currVersion.split("\\.")));
        int size = tree.size();
        for(int i = 0; i<size; ++i){
            String reducedVersion = TextUtils.join(".", tree);
            if(minVersionPerPlatformMap.containsKey(reducedVersion)){
                return minVersionPerPlatformMap.get(reducedVersion);
            }
            tree.remove(tree.size()-1);
        }
        if(minVersionPerPlatformMap.containsKey("default")){
            return minVersionPerPlatformMap.get("default");
        }
        return null;
    }

    /**
     * Same prefix search as findMinVersionForThisSystem, but on a given version string so the
     * diagnostic can try sample versions.
     */
    private static String findMinVersionForThisSystemTest(String currVersion, HashMap<String, String> minVersionPerPlatformMap){
        for(int i = 0; i<currVersion.length(); ++i){
            String reducedVersion = currVersion.substring(0, currVersion.length()-i);
            if(minVersionPerPlatformMap.containsKey(reducedVersion)){
                return minVersionPerPlatformMap.get(reducedVersion);
            }
        }
        if(minVersionPerPlatformMap.containsKey("default")){
            return minVersionPerPlatformMap.get("default");
        }
        return null;
    }
    /**
     * Builds readable result lines; only the Android block of the live settings is used, and its
     * entries are not filtered by isValidVersionName.
     */
    public static ArrayList<String> forceUpdateCheckTest(MainJSON mainJSON) {
        String versions[] = {"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};
        ArrayList<String> resp = new ArrayList<String>();
        resp.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");
        resp.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        resp.add(TextUtils.join(", ", versions)+"\n");
        try{

            JSONObject platformSettingsJSON;
            JSONObject osSettingsJSON = new JSONObject(mainJSON.getAppSettingsJsonStr());
            String currentOs = "Android";
            // optString gives "" for a missing key, which makes the JSONObject constructor throw,
            // so the live section ends and the built-in table still runs.
            platformSettingsJSON = new JSONObject(osSettingsJSON.optString(currentOs));
            JSONObject minVersionJSON = new JSONObject(platformSettingsJSON.optString("minVersion"));
            HashMap<String, String> minVersionPerPlatformMap = new HashMap<String, String>();
            Iterator<String> iterator = minVersionJSON.keys();
            if(iterator.hasNext()){
                resp.add("This results come from current settings on platform: ");
                resp.add("Platform settings: ");
            }
            while(iterator.hasNext()){
                String key = iterator.next();
                String minVersion = minVersionJSON.optString(key);
                minVersionPerPlatformMap.put(key, minVersion);
                resp.add("OS: "+key+" minVersion:  "+minVersion);
            }
            for(int i = 0; i < versions.length; ++i)
                resp.add(versions[i] + " --> " + findMinVersionForThisSystemTest(versions[i], minVersionPerPlatformMap));
            resp.add("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> minVersionPerPlatformMap = new HashMap<>();
        // Traces on this table: "4.1.11" gets "4.1.1", "4.1.100" gets "4.1.10", "10.1.0" gets
        // "10.0.0", and "5" gets null because the key "5." is longer than "5" and there is no
        // "default".
        minVersionPerPlatformMap.put("2.8", "2.8.0");
        minVersionPerPlatformMap.put("3.0.2", "3.0.2");
        minVersionPerPlatformMap.put("4", "4.0.0");
        minVersionPerPlatformMap.put("4.1", "4.1.0");
        minVersionPerPlatformMap.put("4.1.1", "4.1.1");
        minVersionPerPlatformMap.put("4.1.10", "4.1.10");
        minVersionPerPlatformMap.put("4.1.15", "4.1.15");
        minVersionPerPlatformMap.put("4.1/2.3", "4.1.3");
        minVersionPerPlatformMap.put("4.2.11", "4.2.11");
        minVersionPerPlatformMap.put("4.3", "4.3.0");
        minVersionPerPlatformMap.put("4.3.1.1", "4.3.1");
        minVersionPerPlatformMap.put("5.", "5.0.0");
        minVersionPerPlatformMap.put("10", "10.0.0");
        minVersionPerPlatformMap.put("42.1.1", "42.0.0");
        resp.add("This results come from test cases set in ForceUpdateCheck class: ");
        resp.add("Test settings: ");
        Set<String> keys = minVersionPerPlatformMap.keySet();
        for (String key : keys) {
            resp.add("OS: " + key + " minVersion:  " + minVersionPerPlatformMap.get(key));
        }
        resp.add("");

        for(int i = 0; i < versions.length; ++i)
            resp.add(versions[i] + " --> " + findMinVersionForThisSystemTest(versions[i], minVersionPerPlatformMap));
        return resp; }

    /**
     * E.g. "4.2.0" passes, while "4.2b" and "" do not.
     */
    private boolean isValidVersionName(String version){
        return version != null && version.length()!=0 && !Pattern.matches(".*[a-zA-Z].*", version);
    }

    /**
     * Compares against the single minimum version that MainJSON holds for the current platform,
     * Kindle checked before BlackBerry, otherwise Android.
     */
    private boolean oldForceUpdateCheck(String versionName) {
        boolean forceUpdate;

        if(App.get().AMAZON_KINDLE()) {
            forceUpdate = VersionComparator
                    .compare(mainJSON.getMinKindleAppVersion(), versionName) == -1;
        } else if (App.get().BLACKBERRY()) {
            forceUpdate = VersionComparator
                    .compare(mainJSON.getMinBlackBerryAppVersion(), versionName) == -1;
        } else {
            forceUpdate = VersionComparator
                    .compare(mainJSON.getMinAndroidAppVersion(), versionName) == -1;
        }
        return forceUpdate;
    }
};
