package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The hello messages of the main JSON: a normal welcome message, a first start message, an update
 * message, an end-of-life message and the tutorial page. Each of the normal, update and EOL
 * messages is shown until it is marked as shown; a changed text counts as a new message.
 */
public class HelloMessage
{
    private static final String PREF_NORMAL_SHOWN = "helloMessageNormalShown";
    private static final String PREF_UPDATE_SHOWN = "helloMessageUpdateShown";
    private static final String PREF_EOL_SHOWN = "helloMessageEolShown";

    private String mNormalMessage;
    private String mFirstStartMessage;
    private String mUpdateMessage;
    private String mEolMessage;
    private String mTutorialMessagePath;

    private HelloMessage()
    {
    }

    private static String optText(JSONObject json, String key)
    {
        if (!json.has(key) || json.isNull(key))
            return null;
        String s = json.optString(key, null);
        return (s == null || s.length() == 0) ? null : s;
    }

    /**
     * Empty or missing entries become null.
     */
    public static HelloMessage fromJSON(JSONObject json)
    {
        HelloMessage msg = new HelloMessage();
        msg.mNormalMessage = optText(json, "normal");
        msg.mFirstStartMessage = optText(json, "firstStart");
        msg.mUpdateMessage = optText(json, "update");
        msg.mEolMessage = optText(json, "eol");
        msg.mTutorialMessagePath = optText(json, "tutorialPath");
        return msg;
    }

    public String getNormalMessage()
    {
        return mNormalMessage;
    }

    public String getFirstStartMessage()
    {
        return mFirstStartMessage;
    }

    public String getUpdateMessage()
    {
        return mUpdateMessage;
    }

    public String getEolMessage()
    {
        return mEolMessage;
    }

    /**
     * Url of the tutorial page, null when not set.
     */
    public String getTutorialMessagePath()
    {
        return mTutorialMessagePath;
    }

    private static boolean wasShown(String prefKey, String message)
    {
        String shown = App.getPreferences().getString(prefKey, null);
        return shown != null && shown.equals(Integer.toHexString(message.hashCode()));
    }

    private static void markShown(String prefKey, String message)
    {
        if (message == null)
            return;
        App.editPreferences().putString(prefKey, Integer.toHexString(message.hashCode())).commit();
    }

    public boolean shouldShowNormalMessage()
    {
        return mNormalMessage != null && !wasShown(PREF_NORMAL_SHOWN, mNormalMessage);
    }

    public boolean shouldShowUpdateMessage()
    {
        return mUpdateMessage != null && !wasShown(PREF_UPDATE_SHOWN, mUpdateMessage);
    }

    public boolean shouldShowEolMessage()
    {
        return mEolMessage != null && !wasShown(PREF_EOL_SHOWN, mEolMessage);
    }

    public void setNormalMessageShowed()
    {
        markShown(PREF_NORMAL_SHOWN, mNormalMessage);
    }

    public void setUpdateMessageShowed()
    {
        markShown(PREF_UPDATE_SHOWN, mUpdateMessage);
    }

    public void setEolMessageShowed()
    {
        markShown(PREF_EOL_SHOWN, mEolMessage);
    }
}
