/*
 * Parses a JSON array of categories into a list, finds a category by id, and writes the list to
 * the cache as a version, a count and each category's own fields. Reading the cache stops with
 * P4PCache.CACHED_OLD_STRUCTURE_EX before touching the list when the stored version differs.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The group categories from the server (a JSON array of categories), cached in binary form.
 */
public class Categories implements P4PCache.P4PCacheable
{
    /**
     * Checked first on read, so bump it whenever the layout written here or by GroupCategory
     * changes and older cache data is rejected.
     */
    private static final int P4P_CACHE_VERSION = 1;

    private List<GroupCategory> mCategories = new ArrayList<GroupCategory>();

    public Categories()
    {
    }

    public static Categories fromJSON(String json) throws JSONException
    {
        Categories result = new Categories();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++)
            result.mCategories.add(GroupCategory.fromJSON(arr.getJSONObject(i)));
        return result;
    }

    public List<GroupCategory> getAll()
    {
        // This is the live list, not a copy.
        return mCategories;
    }

    /**
     * @return the category with this id, null if there is none
     */
    public GroupCategory getCategory(int id)
    {
        // Linear scan; with duplicate ids the first match wins.
        for (GroupCategory c : mCategories)
            if (c.getId() == id)
                return c;
        return null;
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException
    {
        out.writeInt(P4P_CACHE_VERSION);
        out.writeInt(mCategories.size());
        for (GroupCategory c : mCategories)
            c.p4pCacheSerialize(out);
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable
    {
        if (in.readInt() != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        // A fresh list replaces the old one, so earlier entries are dropped, not appended to.
        mCategories = new ArrayList<GroupCategory>();
        int n = in.readInt();
        for (int i = 0; i < n; i++)
        {
            GroupCategory c = new GroupCategory();
            c.p4pCacheDeserialize(in);
            mCategories.add(c);
        }
    }
}
