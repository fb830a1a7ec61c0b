package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One advert of the adverts list: an image for a screen position that links to a url.
 */
public class Advertisement
{
    private int mPositionId;
    private String mImage;
    private String mLinkUrl;
    private String mModified;
    private int mPdfGroupId;

    private Advertisement()
    {
    }

    /**
     * positionId and image are required.
     */
    public static Advertisement fromJSON(JSONObject json) throws JSONException
    {
        Advertisement ad = new Advertisement();
        ad.mPositionId = json.getInt("positionId");
        ad.mImage = json.getString("image");
        ad.mLinkUrl = json.optString("linkUrl", null);
        ad.mModified = json.optString("modified", "");
        ad.mPdfGroupId = json.optInt("pdfGroupId", -1);
        return ad;
    }

    public int getPositionId()
    {
        return mPositionId;
    }

    /**
     * Url of the advert image.
     */
    public String getImage()
    {
        return mImage;
    }

    /**
     * Url opened on a click, null when the advert links nowhere.
     */
    public String getLinkUrl()
    {
        return mLinkUrl;
    }

    /**
     * Modification time as sent by the server; used as version of the image.
     */
    public String getModified()
    {
        return mModified;
    }

    /**
     * Group the advert belongs to, -1 for all groups.
     */
    public int getPdfGroupId()
    {
        return mPdfGroupId;
    }
}
