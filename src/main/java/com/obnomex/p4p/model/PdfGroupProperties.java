/*
 * Wraps a group's JSON property object and reads each setting on demand through org.json opt
 * methods. Those methods return the given default when a key is missing or cannot be converted.
 * Only the print abo id list is parsed up front by fromJSON and cached in an array. Instances are
 * meant to come from fromJSON, because that is the only place mObject is assigned.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

import org.json.JSONObject;

public class PdfGroupProperties
{
    /**
     * Holds the same JSONObject that was passed to fromJSON, so each getter reads the current
     * contents of that object.
     */
    private JSONObject mObject;
    /**
     * After fromJSON this is never null; when no ids can be read it is an empty array.
     */
    private String[] mPrintAboIds;

    public static final String BUY_MAIN_ONLY = "buyMainOnly";
    public static final String ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE = "allowToDownloadOldIssuesForFree";
    public static final String ALLOW_DOWNLOAD_SOAE = "allowDownloadSOAE";
    public static final String PUBLISHER = "publisher";
    public static final String UNIQUE_KEY = "uniqueKey";
    public static final String ADS = "ads";
    public static final String PUSH = "push";
    public static final String TAGS = "tags";
    public static final String PRINTABO_COUNTRY = "printAboCountry";
    public static final String PAGES_REVIEW = "pagesreview";
    public static final String INFO_TEXT = "infoText";
    public static final String PDFS_COUNT = "pdfscount";
    public static final String MY_PDFS_COUNT = "mypdfscount";
    public static final String DOWNLOADABLE_COUNT = "downloadablecount";
    public static final String PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
    public static final String PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
    public static final String PAGE_BY_PAGE_DOWNLOAD = "pageByPageDownload";
    public static final String PROBE_ABO_DAYS = "probeaboDays";
    public static final String SEND_PAGE_VIA_EMAIL = "sendPageViaEmail";
    public static final String PROMOS = "promos";
    public static final String SSO = "sso";
    public static final String EXTERNAL_ID = "externalId";

    /**
     * Passed to String.split, which treats it as a regex. ";" has no special meaning there, so
     * "12;34" splits into {"12","34"}.
     */
    public static final String MULTIPLE_PRINT_ABO_IDS_DELIMETER = ";";

    /**
     * Try to read the low level element out of the properties
     */
    public String getString(String key, String def)
    {
        return mObject.optString(key, def);
    }
    /**
     * Reads the value as an int via optInt. This and the long variant share the name getBoolean
     * and are chosen by the type of def.
     */
    public int getBoolean(String key, int def)
    {
        return mObject.optInt(key, def);
    }
    public double getDouble(String key, double def)
    {
        return mObject.optDouble(key, def);
    }
    /**
     * Reads the value as a long via optLong.
     */
    public long getBoolean(String key, long def)
    {
        return mObject.optLong(key, def);
    }
    public boolean getBoolean(String key, boolean def)
    {
        return mObject.optBoolean(key, def);
    }

    public static PdfGroupProperties fromJSON(JSONObject json)
    {
        PdfGroupProperties prop = new PdfGroupProperties();
        prop.mObject = json;
        try
        {
            // printAboMultipleId takes precedence, and printAboId is consulted only when it is
            // absent.
            if (json.has("printAboMultipleId"))
            {
                String s = json.getString("printAboMultipleId");

                // The length check avoids getting {""} from splitting an empty string.
                // String.split also drops trailing empty parts, so "12;" yields {"12"}.
                if (s.length() > 0)
                    prop.mPrintAboIds = s.split(MULTIPLE_PRINT_ABO_IDS_DELIMETER);
                else
                    prop.mPrintAboIds = new String[0];
            }
            else
            {
                // getString throws when the key is missing, and the catch below turns that into an
                // empty id array.
                String s = json.getString("printAboId");

                if (s.length() > 0)
                {
                    prop.mPrintAboIds = new String[1];
                    prop.mPrintAboIds[0] = s;
                }
                else
                    prop.mPrintAboIds = new String[0];
            }
        }
        catch (Exception e)
        {
            // Any parsing failure leaves an empty array, so getPrintAboIds never returns null.
            prop.mPrintAboIds = new String[0];
        }
        return prop;
    }

    public String asJson()
    {
        return mObject.toString();
    }

    public String getInfoText(String def)
    {
        return mObject.optString(INFO_TEXT, def);
    }

    /**
     * Without a default, optString returns an empty string for a missing key.
     */
    public String getInfoText()
    {
        return mObject.optString(INFO_TEXT);
    }

    public int getDownloadableCount()
    {
        return mObject.optInt(DOWNLOADABLE_COUNT, 0);
    }

    public String getExternalAboId()
    {
        // The null default lets callers detect absence, which PdfPlaces.findGroupByExternalAboId
        // relies on by skipping null ids.
        return mObject.optString(EXTERNAL_ID, null);
    }

    public boolean getFlagAds()
    {
        return mObject.optBoolean(ADS, false);
    }

    public boolean getFlagAllowDownloadSoae()
    {
        return mObject.optBoolean(ALLOW_DOWNLOAD_SOAE, false);
    }

    public boolean getFlagAllowToDownloadOldIssuesForFree()
    {
        return mObject.optBoolean(ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE, false);
    }

    public boolean getFlagBuyMainOnly()
    {
        return mObject.optBoolean(BUY_MAIN_ONLY, false);
    }

    public boolean getFlagPageByPageDownload()
    {
        return mObject.optBoolean(PAGE_BY_PAGE_DOWNLOAD, false);
    }

    public boolean getFlagPdfLandscape50Zoom()
    {
        return mObject.optBoolean(PDF_LANDSCAPE_50_ZOOM, false);
    }

    public boolean getFlagPdfPortrait50Zoom()
    {
        // This is the only flag that defaults to true when the key is missing.
        return mObject.optBoolean(PDF_PORTRAIT_50_ZOOM, true);
    }

    public boolean getFlagPromos()
    {
        return mObject.optBoolean(PROMOS, false);
    }

    public boolean getFlagPush()
    {
        return mObject.optBoolean(PUSH, false);
    }

    public boolean getFlagSSO()
    {
        return mObject.optBoolean(SSO, false);
    }

    public boolean getFlagSendPageViaEmail()
    {
        return mObject.optBoolean(SEND_PAGE_VIA_EMAIL, false);
    }

    public int getMyPdfsCount()
    {
        return mObject.optInt(MY_PDFS_COUNT, 0);
    }

    public int getPagesReview()
    {
        return mObject.optInt(PAGES_REVIEW, 0);
    }

    public int getPdfsCount()
    {
        return mObject.optInt(PDFS_COUNT, 0);
    }

    public String getPrintAboCountry()
    {
        // Falls back to the country code in Settings both when the key is missing and when it
        // holds an empty string.
        String cc = mObject.optString(PRINTABO_COUNTRY, Settings.get().getCountryCode());
        return cc.length() == 0 ? Settings.get().getCountryCode() : cc;
    }

    public String[] getPrintAboIds()
    {
        return mPrintAboIds;
    }

    public int getProbeAboDays()
    {
        return mObject.optInt(PROBE_ABO_DAYS, 0);
    }

    public String getPublisher()
    {
        return mObject.optString(PUBLISHER, "");
    }

    /**
     * A missing key yields an empty string, not null.
     */
    public String getTags()
    {
        return mObject.optString(TAGS);
    }

    public String getUniqueKey()
    {
        return mObject.optString(UNIQUE_KEY, "");
    }
}
