package com.obnomex.p4p.model;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription product that gives access to several main groups at once.
 */
public class BundleProduct
{
    private String mProductId;
    private int mAvailable;
    private int mSubscriptionPeriod;
    private Set<Integer> mGroupIds = new HashSet<Integer>();

    private BundleProduct()
    {
    }

    /**
     * Group ids of the "pdfPlaces" list that are subgroups in places are stored as the id of
     * their main group, since access is checked for main groups.
     */
    public static BundleProduct fromJSON(JSONObject json, PdfPlaces places) throws JSONException
    {
        BundleProduct p = new BundleProduct();
        p.mProductId = json.getString("productId");
        p.mAvailable = json.optInt("available", 1);
        p.mSubscriptionPeriod = json.optInt("subscriptionPeriod", 0);
        JSONArray ids = json.optJSONArray("pdfPlaces");
        if (ids != null)
        {
            for (int i = 0; i < ids.length(); i++)
            {
                int id = ids.getInt(i);
                PdfGroup g = places != null ? places.findGroupById(id) : null;
                p.mGroupIds.add(g != null ? g.getParentGroupIdOrSelfId() : id);
            }
        }
        return p;
    }

    public String getProductId()
    {
        return mProductId;
    }

    public boolean isAvailable()
    {
        return mAvailable > 0;
    }

    public int getSubscriptionPeriod()
    {
        return mSubscriptionPeriod;
    }

    public boolean containsGroup(int groupId)
    {
        return mGroupIds.contains(groupId);
    }
}
