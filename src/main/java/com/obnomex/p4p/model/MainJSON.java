package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main JSON from the server: named parameters, feedback addresses, hello message, app
 * settings, minimum app versions and some service urls. The text it was parsed from is kept for
 * the cache.
 */
public class MainJSON extends JSONObject implements P4PCache.P4PCacheable
{
    public static final String PARAMETERS = "parameters";
    public static final String FEEDBACK_EMAILS = "feedbackEmails";
    public static final String HELLO_MESSAGE = "helloMessage";
    public static final String APP_SETTINGS = "appSettings";

    private String mUnparsedData;
    private HashMap<String, Object> mParameters;
    private HashMap<String, String> mFeedbackEmails;
    private HelloMessage mHelloMessage;

    private MainJSON(String data) throws JSONException
    {
        super(data);
        mUnparsedData = data;
        setupParsed();
    }

    public static MainJSON parse(String data) throws JSONException
    {
        return new MainJSON(data);
    }

    private void setupParsed() throws JSONException
    {
        mParameters = new HashMap<String, Object>();
        JSONObject params = optJSONObject(PARAMETERS);
        if (params != null)
        {
            for (Iterator<String> it = params.keys(); it.hasNext(); )
            {
                String key = it.next();
                mParameters.put(key, params.get(key));
            }
        }

        mFeedbackEmails = new HashMap<String, String>();
        JSONObject mails = optJSONObject(FEEDBACK_EMAILS);
        if (mails != null)
        {
            for (Iterator<String> it = mails.keys(); it.hasNext(); )
            {
                String key = it.next();
                mFeedbackEmails.put(key, mails.getString(key));
            }
        }

        JSONObject hello = optJSONObject(HELLO_MESSAGE);
        mHelloMessage = hello != null ? HelloMessage.fromJSON(hello) : null;
    }

    /**
     * Only a main JSON that carries the parameters object replaces the cached one.
     */
    public boolean canBeSavedToCache()
    {
        return mUnparsedData != null && has(PARAMETERS);
    }

    public String getUnparsedData()
    {
        return mUnparsedData;
    }

    /**
     * Raw parameter values by name (mostly strings).
     */
    public Map<String, Object> getParameters()
    {
        return mParameters;
    }

    /**
     * @return the parameter as string, null when it is not set
     */
    public String getParameter(String name)
    {
        Object val = mParameters.get(name);
        if (val == null || val == JSONObject.NULL)
            return null;
        return val.toString();
    }

    /**
     * @return the parameter as int, def when it is not set
     * @throws NumberFormatException when the value is no number
     */
    public int getIntParameter(String name, int def)
    {
        String val = getParameter(name);
        if (val == null || val.trim().length() == 0)
            return def;
        return Integer.parseInt(val.trim());
    }

    /**
     * Feedback mail addresses by country code.
     */
    public Map<String, String> getFeedbackEmails()
    {
        return mFeedbackEmails;
    }

    /**
     * The same instance on every call, so the shown-state it keeps stays in one place. Null when
     * the main JSON has no hello message.
     */
    public HelloMessage getHelloMessageObject()
    {
        return mHelloMessage;
    }

    /**
     * The app settings object as JSON text, null when absent. A string value is returned as is.
     */
    public String getAppSettingsJsonStr()
    {
        Object o = opt(APP_SETTINGS);
        if (o == null || o == JSONObject.NULL)
            return null;
        return o.toString();
    }

    /**
     * Null when there are no (valid) app settings.
     */
    public P4PAppSettings getAppSettings()
    {
        String str = getAppSettingsJsonStr();
        return str == null ? null : P4PAppSettings.fromJSON(str);
    }

    /**
     * Minimum app versions; "0" (no minimum) when not set.
     */
    public String getMinAndroidAppVersion()
    {
        return optString("minAndroidAppVersion", "0");
    }

    public String getMinKindleAppVersion()
    {
        return optString("minKindleAppVersion", "0");
    }

    public String getMinBlackBerryAppVersion()
    {
        return optString("minBlackBerryAppVersion", "0");
    }

    /**
     * Url the external subscription checks are reported to, null when not set.
     */
    public String getExternalAboServerUrl()
    {
        return optString("externalAboServerUrl", null);
    }

    /**
     * Mode string passed with payments/buy requests ("" when not set).
     */
    public String getPaymentsBuy()
    {
        return optString("paymentsBuy", "");
    }

    public String getRegisterDeviceUrl()
    {
        return optString("registerDeviceUrl", null);
    }

    public String getUnregisterDeviceUrl()
    {
        return optString("unregisterDeviceUrl", null);
    }

    public String getResetAppIdUrl()
    {
        return optString("resetAppIdUrl", null);
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException
    {
        byte[] data = mUnparsedData.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * Replaces the content with the text written by p4pCacheSerialize.
     */
    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable
    {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        String str = new String(data, StandardCharsets.UTF_8);
        JSONObject parsed = new JSONObject(str);

        java.util.List<String> oldKeys = new java.util.ArrayList<String>();
        for (Iterator<String> it = keys(); it.hasNext(); )
            oldKeys.add(it.next());
        for (String key : oldKeys)
            remove(key);
        for (Iterator<String> it = parsed.keys(); it.hasNext(); )
        {
            String key = it.next();
            put(key, parsed.get(key));
        }
        mUnparsedData = str;
        setupParsed();
    }
}
