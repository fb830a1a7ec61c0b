/*
 * Holds category names parsed from a JSON string array, sorted with the shared text comparator,
 * while the raw array is kept in its given order for caching. Serialization writes a version
 * number and the JSON text; deserialization rejects any other version, then parses the text again.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

public class AvCategories implements P4PCache.P4PCacheable {
    private static final int P4P_CACHE_VERSION = 1;
    private JSONArray mJArray;
    private String[] mNamesArray;

    public AvCategories() {
        mNamesArray = new String[0];
        mJArray = new JSONArray();
    }

    public AvCategories(String jsonStr) {
        initWithJsonString(jsonStr);
    }

    private void initWithJsonString( String jsonStr )
    {
        try {
            mJArray = new JSONArray(jsonStr);

            mNamesArray = new String[mJArray.length()];
            for (int i = 0; i < mJArray.length(); i++) {
                mNamesArray[i] = mJArray.getString(i);
            }

            // Only the names array is sorted; mJArray keeps the input order, so the serialized
            // text is the same as the input.
            Arrays.sort(mNamesArray, TextUtils.createStringComparator());
        } catch ( Throwable t ) {
            // Any parse failure leaves both fields empty instead of throwing.
            mNamesArray = new String[0];
            mJArray = new JSONArray();
        }
    }

    /**
     * Returns the internal array itself, already sorted.
     */
    public String[] getNames() {
        return mNamesArray;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        int version = in.readInt();
        // A different version throws the shared CACHED_OLD_STRUCTURE_EX before any data is read.
        if (version != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        String jsonData = in.readUTF();
        initWithJsonString(jsonData);
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {
        out.writeInt(P4P_CACHE_VERSION);
        out.writeUTF(mJArray.toString());
    }
}
