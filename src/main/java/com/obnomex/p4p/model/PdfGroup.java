package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A publication ("pdf place") with its products, properties, documents and optional subgroups.
 * Documents keep the order of the server list (newest first).
 */
public class PdfGroup implements P4PCache.P4PCacheable
{
    /**
     * Raise when the serialized layout changes; older caches are then rejected on read.
     */
    private static final int P4P_CACHE_VERSION = 1;

    /**
     * By name, A to Z, ignoring case and accents.
     */
    public static final Comparator<PdfGroup> NAME_AZ_COMPARATOR = new Comparator<PdfGroup>()
    {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(PdfGroup lhs, PdfGroup rhs)
        {
            mCollator.setStrength(Collator.PRIMARY);
            String l = lhs.getName() == null ? "" : lhs.getName();
            String r = rhs.getName() == null ? "" : rhs.getName();
            return mCollator.compare(l, r);
        }
    };

    protected int mGroupId;
    protected String mName;
    protected String mShortName;
    protected String mFullName;
    protected boolean mEOL;
    protected boolean mHidden;
    protected String mAvTemplateUrl;
    protected PdfGroupProperties mProperties = PdfGroupProperties.fromJSON(new JSONObject());
    protected PdfGroup mParentGroup;
    /**
     * Null when the group has no subgroups.
     */
    protected Vector<PdfGroup> mSubGroups;
    protected Vector<PdfDocument> mDocuments = new Vector<PdfDocument>();
    protected Vector<AboProduct> mProducts = new Vector<AboProduct>();

    public PdfGroup()
    {
    }

    /**
     * A bare group with only id and name, no documents or products.
     */
    public static PdfGroup createWithData(int groupId, String name)
    {
        PdfGroup g = new PdfGroup();
        g.mGroupId = groupId;
        g.mName = name;
        return g;
    }

    /**
     * Parses one entry of the groups list, with its products, documents and subgroups. Documents
     * of the group and its subgroups, and the products of this (main) group, are registered for
     * lookup in places.
     */
    public static PdfGroup fromJSON(JSONObject json, PdfPlaces places) throws JSONException
    {
        return fromJSON(json, null, places);
    }

    private static PdfGroup fromJSON(JSONObject json, PdfGroup parent, PdfPlaces places) throws JSONException
    {
        PdfGroup g = new PdfGroup();
        g.mParentGroup = parent;
        g.mGroupId = json.getInt("id");
        g.mName = json.getString("name");
        g.mShortName = json.optString("shortName", null);
        g.mFullName = json.optString("fullName", null);
        g.mEOL = json.optBoolean("eol", false);
        g.mHidden = json.optBoolean("hidden", false);
        g.mAvTemplateUrl = json.optString("avTemplateUrl", null);

        JSONObject props = json.optJSONObject("properties");
        g.mProperties = PdfGroupProperties.fromJSON(props != null ? props : new JSONObject());

        JSONArray prods = json.optJSONArray("products");
        if (prods != null)
        {
            for (int i = 0; i < prods.length(); i++)
            {
                AboProduct p = AboProduct.fromJSON(prods.getJSONObject(i), g);
                g.mProducts.add(p);
                if (places != null && parent == null)
                    places.addAboProductForLookup(p);
            }
        }

        JSONArray docs = json.optJSONArray("documents");
        if (docs != null)
        {
            for (int i = 0; i < docs.length(); i++)
            {
                PdfDocument doc = PdfDocument.fromJSON(docs.getJSONObject(i), g);
                g.mDocuments.add(doc);
                if (places != null)
                    places.addDocumentForLookup(doc);
            }
        }

        JSONArray subs = json.optJSONArray("subGroups");
        if (subs != null)
        {
            g.mSubGroups = new Vector<PdfGroup>();
            for (int i = 0; i < subs.length(); i++)
                g.mSubGroups.add(fromJSON(subs.getJSONObject(i), g, places));
        }

        return g;
    }

    /**
     * Looks the ids up in the current places; unknown ids are left out.
     */
    public static List<PdfGroup> convertFromIdsArrayList(ArrayList<Integer> ids)
    {
        List<PdfGroup> ret = new ArrayList<PdfGroup>();
        if (ids == null)
            return ret;
        AppState state = App.get().getState();
        if (state == null || state.getPdfPlaces() == null)
            return ret;
        for (Integer id : ids)
        {
            PdfGroup g = state.getPdfPlaces().findGroupById(id);
            if (g != null)
                ret.add(g);
        }
        return ret;
    }

    public static ArrayList<Integer> convertToIdsArrayList(List<PdfGroup> groups)
    {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        if (groups == null)
            return ret;
        for (PdfGroup g : groups)
            ret.add(g.getGroupId());
        return ret;
    }

    /**
     * Takes over all data of src (lists are shared).
     */
    protected void copy(PdfGroup src)
    {
        mGroupId = src.mGroupId;
        mName = src.mName;
        mShortName = src.mShortName;
        mFullName = src.mFullName;
        mEOL = src.mEOL;
        mHidden = src.mHidden;
        mAvTemplateUrl = src.mAvTemplateUrl;
        mProperties = src.mProperties;
        mParentGroup = src.mParentGroup;
        mSubGroups = src.mSubGroups;
        mDocuments = src.mDocuments;
        mProducts = src.mProducts;
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    public String getName()
    {
        return mName;
    }

    public String getShortName()
    {
        return mShortName;
    }

    public String getFullName()
    {
        return mFullName;
    }

    /**
     * End of life: the group gets no new documents, its old ones stay readable.
     */
    public boolean isEOL()
    {
        return mEOL;
    }

    public boolean isHidden()
    {
        return mHidden;
    }

    /**
     * Url of the zipped article view HTML template of this group, null for the default template.
     */
    public String getAvTemplateUrl()
    {
        return mAvTemplateUrl;
    }

    public PdfGroupProperties getProperties()
    {
        return mProperties;
    }

    /**
     * Null for a main group.
     */
    public PdfGroup getParentGroup()
    {
        return mParentGroup;
    }

    public PdfGroup getParentGroupOrSelf()
    {
        return mParentGroup != null ? mParentGroup : this;
    }

    public int getParentGroupIdOrSelfId()
    {
        return getParentGroupOrSelf().getGroupId();
    }

    public Vector<PdfGroup> getSubGroups()
    {
        return mSubGroups;
    }

    public Vector<PdfDocument> getDocuments()
    {
        return mDocuments;
    }

    public PdfDocument getDocumentById(int id)
    {
        for (PdfDocument d : mDocuments)
            if (d.getId() == id)
                return d;
        return null;
    }

    /**
     * @return the document with the newest release date, null for an empty group
     */
    public PdfDocument getLatestDoc()
    {
        PdfDocument latest = null;
        for (PdfDocument d : mDocuments)
            if (latest == null || d.getReleaseDateFull().after(latest.getReleaseDateFull()))
                latest = d;
        return latest;
    }

    public Vector<AboProduct> getProducts()
    {
        return mProducts;
    }

    public List<AboProduct> getProductsAvailable()
    {
        List<AboProduct> ret = new ArrayList<AboProduct>();
        for (AboProduct p : mProducts)
            if (p.isAvailable())
                ret.add(p);
        return ret;
    }

    public boolean hasProduct(String productId)
    {
        for (AboProduct p : mProducts)
            if (p.getProductId().equals(productId))
                return true;
        return false;
    }

    public boolean hasProductWithSapId(String sapId)
    {
        for (AboProduct p : mProducts)
            if (p.getSapId() != null && p.getSapId().equals(sapId))
                return true;
        return false;
    }

    /**
     * The group's single purchase product (taken from the parent group for a subgroup): the first
     * one of type SINGLE_PURCHASE, null if there is none.
     */
    public AboProduct getSinglePurchaseProduct()
    {
        for (AboProduct p : getParentGroupOrSelf().mProducts)
            if (p.getType() == AboProduct.TYPE.SINGLE_PURCHASE)
                return p;
        return null;
    }

    /**
     * The probe subscription product of the group (or of its parent group).
     *
     * @param onlyAvailable true to return only a product that is available
     */
    public AboProduct getProbeAboProduct(boolean onlyAvailable)
    {
        for (AboProduct p : getParentGroupOrSelf().mProducts)
        {
            if (p.getType() != AboProduct.TYPE.PROBE_ABO)
                continue;
            if (onlyAvailable && !p.isAvailable())
                continue;
            return p;
        }
        return null;
    }

    /**
     * Writes the group with products, documents and subgroups; p4pCacheDeserialize reads the same
     * order.
     */
    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException
    {
        out.writeInt(P4P_CACHE_VERSION);
        out.writeInt(mGroupId);
        PdfDocument.writeStr(out, mName);
        PdfDocument.writeStr(out, mShortName);
        PdfDocument.writeStr(out, mFullName);
        out.writeBoolean(mEOL);
        out.writeBoolean(mHidden);
        PdfDocument.writeStr(out, mAvTemplateUrl);
        out.writeUTF(mProperties.asJson());

        out.writeInt(mProducts.size());
        for (AboProduct p : mProducts)
            p.p4pCacheSerialize(out);

        out.writeInt(mDocuments.size());
        for (PdfDocument d : mDocuments)
            d.serialize(out);

        out.writeInt(mSubGroups == null ? -1 : mSubGroups.size());
        if (mSubGroups != null)
            for (PdfGroup sub : mSubGroups)
                sub.p4pCacheSerialize(out);
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable
    {
        if (in.readInt() != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        mGroupId = in.readInt();
        mName = PdfDocument.readStr(in);
        mShortName = PdfDocument.readStr(in);
        mFullName = PdfDocument.readStr(in);
        mEOL = in.readBoolean();
        mHidden = in.readBoolean();
        mAvTemplateUrl = PdfDocument.readStr(in);
        mProperties = PdfGroupProperties.fromJSON(new JSONObject(in.readUTF()));

        mProducts = new Vector<AboProduct>();
        int prods = in.readInt();
        for (int i = 0; i < prods; i++)
        {
            AboProduct p = new AboProduct(this, null);
            p.p4pCacheDeserialize(in);
            mProducts.add(p);
        }

        mDocuments = new Vector<PdfDocument>();
        int docs = in.readInt();
        for (int i = 0; i < docs; i++)
            mDocuments.add(PdfDocument.deserialize(in, this));

        int subs = in.readInt();
        mSubGroups = subs < 0 ? null : new Vector<PdfGroup>();
        for (int i = 0; i < subs; i++)
        {
            PdfGroup sub = new PdfGroup();
            sub.mParentGroup = this;
            sub.p4pCacheDeserialize(in);
            mSubGroups.add(sub);
        }
    }

    @Override
    public String toString()
    {
        return "PdfGroup{" + mGroupId + ", " + mName + "}";
    }
}
