/*
 * Holds the advertisements parsed from a JSON array, together with the raw text they came from,
 * and finds one by position ID. The cache hooks write and read nothing.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class Advertisements implements P4PCache.P4PCacheable {
    private Vector<Advertisement> mAdverts;
    private String mUnparsedJsonData;

    String getUnparsedJsonData(){
        return mUnparsedJsonData;
    }

    public static Advertisements fromJSON(String pJSON) throws JSONException{
        Advertisements ret = new Advertisements();
        // A null input is treated as an empty array, and the stored raw text then becomes that
        // array's text, []; otherwise the input string is kept as given.
        JSONArray o = pJSON == null ? new JSONArray() : new JSONArray(pJSON);
        ret.mUnparsedJsonData = pJSON == null ? o.toString() : pJSON;

        ret.mAdverts = new Vector<Advertisement>();

        for(int i = 0; i < o.length(); i++){
            // Each element must be a JSON object, or getJSONObject throws JSONException.
            Advertisement advertisement = Advertisement.fromJSON(o.getJSONObject(i));
            ret.mAdverts.add(advertisement);
        }

        return ret;
    }

    /**
     * Linear scan returning the first advert whose position ID matches, or null when none does.
     */
    public Advertisement getAdvertisementForId(int pPositionID){
        for(int i = 0; i < mAdverts.size(); i++){
            Advertisement advertisement = mAdverts.get(i);
            if(advertisement.getPositionId() == pPositionID){
                return advertisement;
            }
        }
        return null;
    }

    public Vector<Advertisement> getAdvertisements(){
        return mAdverts;
    }

    @Override
    public void p4pCacheSerialize(DataOutput io) {
        return;
    }

    @Override
    public void p4pCacheDeserialize(DataInput io) {
        return;
    }
}
