/*
 * Reads string settings from a JSON document nested as platform section, then group, then key.
 * fromJSON fixes the running platform once (Kindle, else BlackBerry, else Android) and parses the
 * text. The lookups search that platform's section with the "forAll" section as fallback, and the
 * named group with "default" as fallback. getSetting stops at the first section and group object
 * that exists, even if it lacks the key. findSetting goes on to "forAll" when the platform section
 * gives no non-empty value.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class P4PAppSettings {
    public static final String GROUP_DEFAULT = "default";
    public static final String OS_iOS = "iOS";
    public static final String OS_BLACKBERRY = "BB";
    public static final String OS_ANDROID = "Android";
    public static final String OS_KINDLE = "Kindle";
    public static final String OS_ALL = "forAll"; // means for all of above

    private String mOS;
    private JSONObject mObj;

    /**
     * Picks the first section and group object that exists, then reads the key there; a missing
     * key gives defVal without looking further. Example: with
     * {"Android":{"default":{}},"forAll":{"default":{"a":"2"}}} on Android,
     * getSetting("ui","a","x") picks Android/default and returns "x".
     */
    public String getSetting(String group, String key, String defVal) {
        JSONObject ios = mObj.optJSONObject(mOS);
        if (ios == null) ios = mObj.optJSONObject(OS_ALL);
        if (ios == null) return defVal;

        JSONObject groupValues = ios.optJSONObject(group);
        if (groupValues == null) groupValues = ios.optJSONObject(GROUP_DEFAULT);
        if (groupValues == null) return defVal;

        return groupValues.optString(key, defVal);
    }

    /**
     * Uses exactly the given platform and group, with no fallback to "forAll" or "default".
     */
    public String getSetting(String os, String group, String key, String defVal) {
        JSONObject osValues = mObj.optJSONObject(os);
        if (osValues == null) return defVal;

        JSONObject groupValues = osValues.optJSONObject(group);
        if (groupValues == null) return defVal;

        return groupValues.optString(key, defVal);
    }

    /**
     * Reads from the "default" group only.
     */
    public String getSetting(String key, String defVal) {
        JSONObject ios = mObj.optJSONObject(mOS);
        if (ios == null) ios = mObj.optJSONObject(OS_ALL);
        if (ios == null) return defVal;

        JSONObject groupValues = ios.optJSONObject(GROUP_DEFAULT);
        if (groupValues == null) return defVal;

        return groupValues.optString(key, defVal);
    }

    /**
     * optString without a default yields an empty string for a missing key, so an empty value
     * counts as absent here.
     */
    private String findSettingInGroup(JSONObject groupValues, String key) {
        if (groupValues == null) return null;
        String val = groupValues.optString(key);
        return ((val != null) && !val.isEmpty()) ? val : null;
    }

    private String findSettingInValues(JSONObject values, String group, String key) {
        if (values == null) return null;
        JSONObject groupValues = values.optJSONObject(group);
        if (groupValues == null) groupValues = values.optJSONObject(GROUP_DEFAULT);
        if (groupValues == null) return null;
        return findSettingInGroup(groupValues, key);
    }

    /**
     * Any failure, such as malformed JSON, is printed and turns into a null result, so callers
     * must null-check.
     */
    public static P4PAppSettings fromJSON(String json) {
        try {
            P4PAppSettings settings = new P4PAppSettings();
            // The Kindle check runs first, so it wins if both platform checks are true.
            settings.mOS = ((App.get().AMAZON_KINDLE()) ? OS_KINDLE : (App.get().BLACKBERRY()) ? OS_BLACKBERRY : OS_ANDROID);
            settings.mObj = new JSONObject(json);
            return settings;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike getSetting, falls through to "forAll" when the platform section has no non-empty
     * value. Example: with {"Android":{"default":{}},"forAll":{"default":{"a":"2"}}} on Android,
     * findSetting("ui","a","x") returns "2".
     */
    public String findSetting(String group, String key, String defVal) {
        String result = findSettingInValues(mObj.optJSONObject(mOS), group, key);
        if (result != null) return result;
        result = findSettingInValues(mObj.optJSONObject(OS_ALL), group, key);
        if (result != null) return result;
        return defVal;
    }
}
