/*
 * Holds a category's id, name and listed group ids, filled from JSON or from the cache. Its cache
 * data has no version of its own; Categories writes the version and count around it, so serialize
 * and deserialize must keep the same field order.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named set of main groups ("pdf places").
 */
public class GroupCategory implements P4PCache.P4PCacheable
{
    private int mId;
    private String mName;
    /**
     * A category without "pdfPlaces" keeps this empty array, so containsPdfGroup returns false.
     */
    private int[] mGroupIds = new int[0];

    GroupCategory()
    {
    }

    public static GroupCategory fromJSON(JSONObject json) throws JSONException
    {
        GroupCategory cat = new GroupCategory();
        cat.mId = json.getInt("id");
        cat.mName = json.getString("name");
        JSONArray ids = json.optJSONArray("pdfPlaces");
        if (ids != null)
        {
            cat.mGroupIds = new int[ids.length()];
            for (int i = 0; i < ids.length(); i++)
                cat.mGroupIds[i] = ids.getInt(i);
        }
        return cat;
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public int[] getGroupIds()
    {
        // The internal array itself, not a copy.
        return mGroupIds;
    }

    public boolean containsPdfGroup(PdfGroup group)
    {
        // Only the group's own id is compared.
        for (int id : mGroupIds)
            if (id == group.getGroupId())
                return true;
        return false;
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException
    {
        out.writeInt(mId);
        out.writeUTF(mName);
        out.writeInt(mGroupIds.length);
        for (int id : mGroupIds)
            out.writeInt(id);
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws IOException
    {
        mId = in.readInt();
        mName = in.readUTF();
        // The length read here sets how many ints follow, matching the count-then-ids order
        // written by p4pCacheSerialize.
        mGroupIds = new int[in.readInt()];
        for (int i = 0; i < mGroupIds.length; i++)
            mGroupIds[i] = in.readInt();
    }
}
