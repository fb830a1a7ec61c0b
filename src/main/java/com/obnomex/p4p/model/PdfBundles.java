package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The document bundles from the server (a JSON array). The cache keeps the JSON text.
 */
public class PdfBundles implements P4PCache.P4PCacheable
{
    private List<PdfBundle> mBundles = new ArrayList<PdfBundle>();
    private String mUnparsedJsonData;

    String getUnparsedJsonData()
    {
        return mUnparsedJsonData;
    }

    /**
     * A null argument gives an empty list.
     */
    public static PdfBundles fromJSON(String json) throws JSONException
    {
        PdfBundles ret = new PdfBundles();
        JSONArray arr = json == null ? new JSONArray() : new JSONArray(json);
        ret.mUnparsedJsonData = json == null ? arr.toString() : json;
        for (int i = 0; i < arr.length(); i++)
            ret.mBundles.add(PdfBundle.fromJSON(arr.getJSONObject(i)));
        return ret;
    }

    public List<PdfBundle> getBundles()
    {
        return mBundles;
    }

    /**
     * Case-insensitive match on the product id, null when none matches.
     */
    public PdfBundle getBundleForProductId(String productId)
    {
        for (PdfBundle b : mBundles)
            if (b.getProductId().equalsIgnoreCase(productId))
                return b;
        return null;
    }

    /**
     * The cache stores the JSON text (see P4PCache.save), so there is no binary form.
     */
    @Override
    public void p4pCacheSerialize(DataOutput out)
    {
    }

    @Override
    public void p4pCacheDeserialize(DataInput in)
    {
    }
}
