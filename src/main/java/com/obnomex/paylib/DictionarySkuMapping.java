/*
 * Builds two HashMaps from one JSON dictionary so ids can be looked up in both directions; any id
 * without an entry passes through unchanged.
 */
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sku mapping from a JSON object {"<P4P product id>": "<store sku>", ...}. Ids not in the
 * dictionary map to themselves.
 */
public class DictionarySkuMapping implements SkuMapping
{
    private final Map<String, String> mToStore = new HashMap<String, String>();
    private final Map<String, String> mToPlatform = new HashMap<String, String>();

    public DictionarySkuMapping(String json) throws JSONException
    {
        JSONObject dict = new JSONObject(json);
        for (Iterator<String> it = dict.keys(); it.hasNext(); )
        {
            String platformSku = it.next();
            String storeSku = dict.getString(platformSku);
            mToStore.put(platformSku, storeSku);
            // If two platform ids name the same store sku, the reverse entry keeps whichever key
            // the iterator returned last.
            mToPlatform.put(storeSku, platformSku);
        }
    }

    @Override
    public String mapToPlatformSku(String storeSku)
    {
        String s = mToPlatform.get(storeSku);
        // Example: with {"a":"b"}, "b" maps to "a" and an unmapped "c" stays "c".
        return s != null ? s : storeSku;
    }

    @Override
    public String mapToStoreSku(String platformSku)
    {
        String s = mToStore.get(platformSku);
        return s != null ? s : platformSku;
    }
}
