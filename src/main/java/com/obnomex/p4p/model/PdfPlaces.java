/*
 * Holds the catalogue of groups and documents for one country code, plus lookup indexes: groups by
 * id, main groups by id, EOL groups, documents by id and by exact release date, and abo products
 * by lower-cased product id. fromJSON builds the group tree and group indexes and passes itself to
 * PdfGroup.fromJSON. Documents enter the document indexes through addDocumentForLookup, which also
 * tracks the bucket holding the latest release date. p4pCacheSerialize writes a version, the
 * country code and the main groups. p4pCacheDeserialize reads them back in that order and rebuilds
 * every group, document and product index. Searches by external id, full name and short name walk
 * main groups and one level of subgroups, while the name, prefix and SAP id searches look only at
 * main groups.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class PdfPlaces implements P4PCache.P4PCacheable
{
    /**
     * Must equal the first int read back in p4pCacheDeserialize; any other value makes it throw
     * P4PCache.CACHED_OLD_STRUCTURE_EX.
     */
    private static final int P4P_CACHE_VERSION = 1;

    private String mCountryCode = Settings.DEFAULT_COUNTRY_CODE;
    private Vector<PdfGroup> mGroups;
    private List<PdfDocument> mAllDocs;
    /**
     * Refers to one of the bucket lists inside mDocumentsByDate, not a copy, so documents added
     * later for that date appear in it too.
     */
    private List<PdfDocument> mLatestDocs;
    /**
     * Covers main groups and their subgroups, while mMainGroupsById holds main groups only and
     * mEolGroupsById holds groups of either level whose isEOL is true.
     */
    private SparseArray<PdfGroup> mGroupsById;
    private SparseArray<PdfGroup> mMainGroupsById;
    private SparseArray<PdfGroup> mEolGroupsById;
    private SparseArray<PdfDocument> mDocumentsById;
    /**
     * Keys use Date equality, so two documents must share the exact millisecond timestamp to land
     * in the same bucket.
     */
    private HashMap<Date, List<PdfDocument>> mDocumentsByDate;
    /**
     * Lower-cased keys make findAboProduct case-insensitive; a later product with the same id
     * replaces the earlier one.
     */
    private Map<String, AboProduct> mAboProductsByLowerCaseProductId;

    /**
     * Find main groups with a given name preffix
     * All groupnames are converted to their lowercase representation for case insensitve comparison
     */
    public List<PdfGroup> findGroupsByNamePreffix(String namePreffix)
    {
        // Both the prefix and each group name must be non-null, since toLowerCase is called on
        // them.
        namePreffix = namePreffix.toLowerCase();
        Vector<PdfGroup> groupsWithNamePreffix = new Vector<>();
        for (PdfGroup group : mGroups)
        {
            String normalizedName = group.getName().toLowerCase();
            if (normalizedName.startsWith(namePreffix)) // 1. Try to find prefix in first place
                groupsWithNamePreffix.add(group);
        }

        return groupsWithNamePreffix;
    }

    /**
     * Find main groups with a given name preffix
     * All groupnames are converted to their lowercase representation for case insensitve comparison
     * A group also matches if its name starts with the preffix after removing all matches of the given regex
     */
    public List<PdfGroup> findGroupsByNamePreffix(String name, String regexForgetBrandcor)
    {
        name = name.toLowerCase();
        Vector<PdfGroup> groupsWithNamePreffix = new Vector<>();
        for (PdfGroup group : mGroups)
        {
            String normalizedName = group.getName().toLowerCase();
            if (normalizedName.startsWith(name)) // 1. Try to find prefix in first place
                groupsWithNamePreffix.add(group);
            else if (regexForgetBrandcor != null)
            {
                // replaceAll treats its argument as a regex and removes every match before the
                // retry. For example, the regex "^the " turns "the times" into "times", so the
                // prefix "tim" matches.
                normalizedName = normalizedName.replaceAll(regexForgetBrandcor, "");

                if (normalizedName.startsWith(name))
                { // 2. Try to find it exclusive given regex matching
                    groupsWithNamePreffix.add(group);
                }
            }
        }

        return groupsWithNamePreffix;
    }

    /**
     * Create places from a JSON array of groups
     */
    public static PdfPlaces fromJSON(String jsonWeb, String countryCode) throws JSONException
    {
        PdfPlaces places = new PdfPlaces();
        JSONArray array = new JSONArray(jsonWeb);

        places.mGroups = new Vector<>();
        places.mGroupsById = new SparseArray<>();
        places.mMainGroupsById = new SparseArray<>();
        places.mEolGroupsById = new SparseArray<>();
        places.mDocumentsById = new SparseArray<>();
        places.mDocumentsByDate = new HashMap<>();
        places.mAllDocs = new ArrayList<>();
        places.mLatestDocs = new ArrayList<>();
        places.mAboProductsByLowerCaseProductId = new HashMap<>();
        places.mCountryCode = countryCode;

        for (int i = 0; i < array.length(); i++)
        {
            PdfGroup group = PdfGroup.fromJSON(array.getJSONObject(i), places);
            places.mGroups.add(group);

            // SparseArray.put replaces an existing entry, so a later group with a duplicate id
            // wins.
            places.mGroupsById.put(group.getGroupId(), group);
            places.mMainGroupsById.put(group.getGroupId(), group);

            if (group.isEOL())
                places.mEolGroupsById.put(group.getGroupId(), group);

            Vector<PdfGroup> subGroups = group.getSubGroups();
            if (subGroups != null)
            {
                for (PdfGroup subGroup : subGroups)
                {
                    // Subgroups are indexed by id but are never added to mMainGroupsById.
                    places.mGroupsById.put(subGroup.getGroupId(), subGroup);

                    if (subGroup.isEOL())
                        places.mEolGroupsById.put(subGroup.getGroupId(), subGroup);
                }
            }
        }

        return places;
    }

    /**
     * @param prod Product to register for lookup; null is ignored
     */
    public void addAboProductForLookup(AboProduct prod)
    {
        if (prod == null)
            return;

        // The product id must be non-null, since it is lower-cased here.
        mAboProductsByLowerCaseProductId.put(prod.getProductId().toLowerCase(), prod);
    }

    public void addDocumentForLookup(PdfDocument doc)
    {
        mDocumentsById.put(doc.getId(), doc);
        mAllDocs.add(doc);

        addAboProductForLookup(doc.getSinglePurchaseProductAvailablePerDoc());

        // Only a new date bucket can change mLatestDocs. For example, adding documents dated D1,
        // then a later D2, then an earlier D0 points it at D1's bucket, then at D2's, and leaves
        // it on D2.
        List<PdfDocument> docsOfSameDate = mDocumentsByDate.get(doc.getReleaseDateFull());
        if (docsOfSameDate == null)
        {
            docsOfSameDate = new ArrayList<>();
            mDocumentsByDate.put(doc.getReleaseDateFull(), docsOfSameDate);

            // mLatestDocs is null on an instance not built by fromJSON and empty before the first
            // document, so either case simply takes the new bucket.
            if (mLatestDocs == null)
                mLatestDocs = docsOfSameDate;
            else if (mLatestDocs.isEmpty())
                mLatestDocs = docsOfSameDate;
            else if (doc.getReleaseDateFull().after(mLatestDocs.get(0).getReleaseDateFull()))
                mLatestDocs = docsOfSameDate;
        }
        // There is no duplicate check, so adding the same document twice lists it twice in
        // mAllDocs and in its date bucket.
        docsOfSameDate.add(doc);
    }

    /**
     * Iterate over main groups and remove them if they are failing the category
     * Note: Resets lookup for removed groups
     */
    public void filterByCategory(GroupCategory category)
    {
        Iterator<PdfGroup> mainGroupIter = mGroups.iterator();
        while(mainGroupIter.hasNext())
        {
            PdfGroup mainGroup = mainGroupIter.next();

            if (!category.containsPdfGroup(mainGroup))
            {
                // Iterator.remove deletes during the loop without a
                // ConcurrentModificationException.
                mainGroupIter.remove();
                // Only the main group's own id is dropped from these two maps; its subgroups' id
                // entries, any EOL entry and its documents stay indexed.
                mGroupsById.remove(mainGroup.getGroupId());
                mMainGroupsById.remove(mainGroup.getGroupId());
            }
        }
    }

    public AboProduct findAboProduct(String productId)
    {
        // productId must be non-null; lower-casing it matches the lower-cased keys.
        return mAboProductsByLowerCaseProductId.get(productId.toLowerCase());
    }

    public PdfDocument findDocumentById(int id)
    {
        return mDocumentsById.get(id);
    }

    public List<PdfDocument> findDocumentsByDate(Date date)
    {
        // Returns null when no document has exactly this timestamp.
        return mDocumentsByDate.get(date);
    }

    public PdfGroup findEolGroupById(int id)
    {
        return mEolGroupsById.get(id);
    }

    public PdfGroup findGroupByExternalAboId(String aboId)
    {
        // Returns the first match in list order, checking each main group before its subgroups.
        // Groups without an external id never match, and a null aboId matches nothing.
        PdfGroup group = null;
        for (int i = 0; i < mGroups.size(); i++)
        {
            group = mGroups.get(i);
            // First try with main group
            {
                String aboIdOfGroup = group.getProperties().getExternalAboId();
                if (aboIdOfGroup != null && aboIdOfGroup.equals(aboId))
                {
                    return group;
                }
            }

            // Then check for group in subgroups
            {
                final Vector<PdfGroup> subGroups = group.getSubGroups();
                for (int j = 0; (subGroups != null) && (j < subGroups.size()); j++)
                {
                    PdfGroup subGroup = subGroups.get(j);
                    String aboIdOfSubGroup = subGroup.getProperties().getExternalAboId();

                    if (aboIdOfSubGroup != null && aboIdOfSubGroup.equals(aboId))
                    {
                        return subGroup;
                    }
                }
            }
        }
        return null;
    }

    public PdfGroup findGroupByFullname(String fullname)
    {
        PdfGroup group = null;
        for (int i = 0; i < mGroups.size(); i++)
        {
            group = mGroups.get(i);
            // Uses the same order as the external id search, and a group whose full name is null
            // is skipped.
            if (group.getFullName() != null)
            {
                if (group.getFullName().equals(fullname))
                {
                    return group;
                }
            }

            Vector<PdfGroup> subGroups = group.getSubGroups();
            for (int j = 0; (subGroups != null) && (j < subGroups.size()); j++)
            {
                PdfGroup subGroup = subGroups.get(j);
                if (subGroup.getFullName() != null)
                {
                    if (subGroup.getFullName().equals(fullname))
                    {
                        return subGroup;
                    }
                }
            }
        }
        return null;
    }

    public PdfGroup findGroupById(int groupId)
    {
        return mGroupsById.get(groupId);
    }

    public PdfGroup findGroupByShortname(String shortname)
    {
        PdfGroup group = null;
        for (int i = 0; i < mGroups.size(); i++)
        {
            group = mGroups.get(i);

            if (group.getShortName() != null)
            {
                if (group.getShortName().equals(shortname))
                {
                    return group;
                }
            }

            Vector<PdfGroup> subGroups = group.getSubGroups();
            for (int j = 0; (subGroups != null) && (j < subGroups.size()); j++)
            {
                PdfGroup subGroup = subGroups.get(j);
                if (subGroup.getShortName() != null)
                {
                    if (subGroup.getShortName().equals(shortname))
                    {
                        return subGroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find main groups that contain the given name
     * All groupnames are converted to their lowercase representation for case insensitve comparison
     * A group also matches if its name contains the given name after removing all matches of the given regex
     */
    public List<PdfGroup> findGroupsByName(String name, String regexForgetBrandcor)
    {
        // Works like findGroupsByNamePreffix, but uses contains instead of startsWith, so "times"
        // also matches "sunday times".
        name = name.toLowerCase();
        Vector<PdfGroup> groupsWithNamePreffix = new Vector<>();
        for (PdfGroup group : mGroups)
        {
            String normalizedName = group.getName().toLowerCase();
            if (normalizedName.contains(name)) // 1. Try to find name in first place
                groupsWithNamePreffix.add(group);
            else if (regexForgetBrandcor != null)
            {
                normalizedName = normalizedName.replaceAll(regexForgetBrandcor, "");

                if (normalizedName.contains(name))
                { // 2. Try to find it exclusive given regex matching
                    groupsWithNamePreffix.add(group);
                }
            }
        }

        return groupsWithNamePreffix;
    }

    public List<PdfGroup> findGroupsByWithProductsSapId(String sapId)
    {
        List<PdfGroup> groupsWithProductSapId = new ArrayList<>();
        for (PdfGroup group : mGroups)
        {
            // Only main groups are tested here; whether subgroups count depends on
            // PdfGroup.hasProductWithSapId.
            if (group.hasProductWithSapId(sapId))
            {
                groupsWithProductSapId.add(group);
            }
        }

        return groupsWithProductSapId;
    }

    public PdfGroup findMainGroupById(int groupId)
    {
        // Finds top-level groups only; subgroup ids return null here even though findGroupById
        // would find them.
        return mMainGroupsById.get(groupId);
    }

    public List<PdfDocument> getAllDocs()
    {
        return mAllDocs;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    public Vector<PdfGroup> getGroups()
    {
        return mGroups;
    }

    public List<PdfDocument> getLatestDocs()
    {
        return mLatestDocs;
    }

    @Override
    public void p4pCacheDeserialize(DataInput dataInput) throws Throwable
    {
        mGroups = new Vector<>();
        mGroupsById = new SparseArray<>();
        mMainGroupsById = new SparseArray<>();
        mEolGroupsById = new SparseArray<>();
        mDocumentsById = new SparseArray<>();
        mDocumentsByDate = new HashMap<>();
        mAllDocs = new ArrayList<>();
        mAboProductsByLowerCaseProductId = new HashMap<>();

        // The read order must mirror p4pCacheSerialize: version int, UTF country code, main group
        // count, then each group.
        int cacheVersion = dataInput.readInt();
        if (cacheVersion != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        mCountryCode = dataInput.readUTF();
        int mainGroupsCnt = dataInput.readInt();

        for (int i = 0; i < mainGroupsCnt; i++)
        {
            PdfGroup mainG = new PdfGroup();
            mainG.p4pCacheDeserialize(dataInput);
            mGroups.add(mainG);

            // Products of each main group are indexed here, and each document also adds its
            // per-document product inside addDocumentForLookup.
            for (AboProduct serializedProd : mainG.getProducts())
                addAboProductForLookup(serializedProd);

            mGroupsById.put(mainG.getGroupId(), mainG);
            mMainGroupsById.put(mainG.getGroupId(), mainG);

            if (mainG.isEOL())
                mEolGroupsById.put(mainG.getGroupId(), mainG);

            // Documents are indexed in group order, so a later bucket with a later date replaces
            // mLatestDocs as traced in addDocumentForLookup.
            for (PdfDocument serializedDoc : mainG.getDocuments())
                addDocumentForLookup(serializedDoc);

            Vector<PdfGroup> subGroups = mainG.getSubGroups();
            if (subGroups != null)
            {
                for (PdfGroup subG : subGroups)
                {
                    mGroupsById.put(subG.getGroupId(), subG);

                    if (subG.isEOL())
                        mEolGroupsById.put(subG.getGroupId(), subG);

                    for (PdfDocument serializedDoc : subG.getDocuments())
                        addDocumentForLookup(serializedDoc);
                }
            }
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput dataOutput) throws IOException
    {
        // Writing the version first lets deserialization reject older layouts before reading
        // anything else.
        dataOutput.writeInt(P4P_CACHE_VERSION);
        dataOutput.writeUTF(mCountryCode);
        int mainGroupsCount = mGroups.size();
        dataOutput.writeInt(mainGroupsCount);

        // Only main groups are written here, and each group serialises itself through its own
        // p4pCacheSerialize.
        for (int i = 0; i < mainGroupsCount; i++)
            mGroups.get(i).p4pCacheSerialize(dataOutput);
    }
}
