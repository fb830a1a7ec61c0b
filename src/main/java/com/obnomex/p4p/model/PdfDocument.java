package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.util.download.zip.ZipDir;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue of a group (a PDF or HTML document) as listed by the server. The group keeps its
 * documents in list order; the archive stores documents through serialize/deserialize.
 */
public class PdfDocument
{
    /**
     * Raise when the serialized layout changes; older data is then rejected on read.
     */
    private static final int SERIAL_VERSION = 1;

    public static final String FILETYPE_PDF = "pdf";
    public static final String FILETYPE_HTML = "html";

    /**
     * Format of the release and update dates in the JSON, e.g. "2024-05-03 00:00:00".
     */
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Release date format. Shared, so every use must hold its lock (see parseDate).
     */
    protected static final SimpleDateFormat rsdf = new SimpleDateFormat(JSON_DATE_FORMAT);

    /**
     * Newest release first; documents of the same release date by descending id.
     */
    public static final Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>()
    {
        @Override
        public int compare(PdfDocument lhs, PdfDocument rhs)
        {
            int c = rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
            if (c != 0)
                return c;
            return rhs.getId() < lhs.getId() ? -1 : (rhs.getId() == lhs.getId() ? 0 : 1);
        }
    };

    /**
     * Ascending document id.
     */
    public static final Comparator<PdfDocument> DOCUMENT_ID_COMPARATOR = new Comparator<PdfDocument>()
    {
        @Override
        public int compare(PdfDocument lhs, PdfDocument rhs)
        {
            return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
        }
    };

    protected int mId;
    /**
     * Id of the document this one belongs to (e.g. a supplement part of an issue), -1 if none.
     */
    protected int mParentId = -1;
    protected int mGroupId;
    /**
     * Set for documents parsed with their group; archived documents look their group up by id.
     */
    protected PdfGroup mGroup;

    protected String mName;
    protected String mFiletype = FILETYPE_PDF;

    protected String mReleaseDateFullStr;
    protected Date mReleaseDateFull = new Date(0);
    protected int mYear;
    /**
     * Zero-based like Calendar.MONTH.
     */
    protected int mMonth;
    /**
     * Last day of a multi-day issue, null for a single-day issue.
     */
    protected Date mEndDate;

    protected Date mPdfUpdate = new Date(0);
    protected Date mMediaUpdate = new Date(0);
    protected Date mMediaJsonUpdate = new Date(0);
    protected long mPdfSize;
    protected long mMediaSize;
    protected long mPreviewSize;

    protected String mZipUrl;
    protected String mPreviewZipUrl;
    protected String mAkamaiZipUrl;
    protected String mPpdUrlTemplate;
    protected String mAkamaiPpdUrlTemplate;
    protected String mCoverUrl;
    protected String mThumbUrl;
    protected String mPageThumbUrlTemplate;

    protected boolean mOnAkamai;
    protected boolean mHasMedia;
    protected boolean mPageByPage;
    protected boolean mHidden;

    protected int[] mCategories = new int[0];
    protected JSONObject mProperties = new JSONObject();
    protected Vector<AboProduct> mSinglePurchaseProducts = new Vector<AboProduct>();

    protected PdfDocument()
    {
    }

    /**
     * Parses one entry of a group's "documents" array. The group must be set up (id, properties,
     * parent) because the single purchase products are owned by it.
     */
    public static PdfDocument fromJSON(JSONObject json, PdfGroup group) throws JSONException
    {
        PdfDocument doc = new PdfDocument();
        doc.mGroup = group;
        doc.mGroupId = group.getGroupId();
        doc.mId = json.getInt("id");
        doc.mParentId = json.optInt("parentId", -1);
        doc.mName = json.optString("name", group.getName());
        doc.mFiletype = json.optString("filetype", FILETYPE_PDF);

        doc.setReleaseDate(json.getString("releaseDate"));
        doc.mEndDate = parseDateOrNull(json.optString("endDate", null));

        Date d = parseDateOrNull(json.optString("pdfUpdate", null));
        doc.mPdfUpdate = d != null ? d : new Date(0);
        d = parseDateOrNull(json.optString("mediaUpdate", null));
        doc.mMediaUpdate = d != null ? d : new Date(0);
        d = parseDateOrNull(json.optString("mediaJsonUpdate", null));
        doc.mMediaJsonUpdate = d != null ? d : new Date(0);

        doc.mPdfSize = json.optLong("pdfSize", 0);
        doc.mMediaSize = json.optLong("mediaSize", 0);
        doc.mPreviewSize = json.optLong("previewSize", 0);

        doc.mZipUrl = json.optString("zipUrl", null);
        doc.mPreviewZipUrl = json.optString("previewZipUrl", null);
        doc.mAkamaiZipUrl = json.optString("akamaiZipUrl", null);
        doc.mPpdUrlTemplate = json.optString("ppdUrlTemplate", null);
        doc.mAkamaiPpdUrlTemplate = json.optString("akamaiPpdUrlTemplate", null);
        doc.mCoverUrl = json.optString("coverUrl", null);
        doc.mThumbUrl = json.optString("thumbUrl", null);
        doc.mPageThumbUrlTemplate = json.optString("pageThumbUrlTemplate", null);

        doc.mOnAkamai = json.optBoolean("onAkamai", false);
        doc.mHasMedia = json.optBoolean("hasMedia", false);
        doc.mPageByPage = json.optBoolean("pageByPage", false);
        doc.mHidden = json.optBoolean("hidden", false);

        JSONArray cats = json.optJSONArray("categories");
        if (cats != null)
        {
            doc.mCategories = new int[cats.length()];
            for (int i = 0; i < cats.length(); i++)
                doc.mCategories[i] = cats.getInt(i);
        }

        JSONObject props = json.optJSONObject("properties");
        if (props != null)
            doc.mProperties = props;

        JSONArray prods = json.optJSONArray("singlePurchaseProducts");
        if (prods != null)
        {
            for (int i = 0; i < prods.length(); i++)
                doc.mSinglePurchaseProducts.add(AboProduct.fromJSON(prods.getJSONObject(i), doc));
        }

        return doc;
    }

    /**
     * Parses with the shared release date format in the current default time zone.
     */
    protected static Date parseDate(String str) throws ParseException
    {
        synchronized (rsdf)
        {
            rsdf.setTimeZone(TimeZone.getDefault());
            return rsdf.parse(str);
        }
    }

    private static Date parseDateOrNull(String str)
    {
        if (str == null || str.length() == 0)
            return null;
        try
        {
            return parseDate(str);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Sets the release date string and its parsed form, year and month. An unparsable string
     * keeps the previous date values.
     */
    protected void setReleaseDate(String str)
    {
        mReleaseDateFullStr = str;
        Date date = parseDateOrNull(str);
        if (date != null)
        {
            mReleaseDateFull = date;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
        }
    }

    /**
     * Copies every field of doc into this document. Products and properties are shared.
     */
    protected void copyFrom(PdfDocument doc)
    {
        mId = doc.mId;
        mParentId = doc.mParentId;
        mGroupId = doc.mGroupId;
        mGroup = doc.mGroup;
        mName = doc.mName;
        mFiletype = doc.mFiletype;
        mReleaseDateFullStr = doc.mReleaseDateFullStr;
        mReleaseDateFull = doc.mReleaseDateFull;
        mYear = doc.mYear;
        mMonth = doc.mMonth;
        mEndDate = doc.mEndDate;
        mPdfUpdate = doc.mPdfUpdate;
        mMediaUpdate = doc.mMediaUpdate;
        mMediaJsonUpdate = doc.mMediaJsonUpdate;
        mPdfSize = doc.mPdfSize;
        mMediaSize = doc.mMediaSize;
        mPreviewSize = doc.mPreviewSize;
        mZipUrl = doc.mZipUrl;
        mPreviewZipUrl = doc.mPreviewZipUrl;
        mAkamaiZipUrl = doc.mAkamaiZipUrl;
        mPpdUrlTemplate = doc.mPpdUrlTemplate;
        mAkamaiPpdUrlTemplate = doc.mAkamaiPpdUrlTemplate;
        mCoverUrl = doc.mCoverUrl;
        mThumbUrl = doc.mThumbUrl;
        mPageThumbUrlTemplate = doc.mPageThumbUrlTemplate;
        mOnAkamai = doc.mOnAkamai;
        mHasMedia = doc.mHasMedia;
        mPageByPage = doc.mPageByPage;
        mHidden = doc.mHidden;
        mCategories = doc.mCategories;
        mProperties = doc.mProperties;
        mSinglePurchaseProducts = doc.mSinglePurchaseProducts;
    }

    /**
     * A copy of this document released at the given time (JSON date format).
     */
    public PdfDocument cloneWithDate(String time)
    {
        PdfDocument clone = new PdfDocument();
        clone.copyFrom(this);
        clone.setReleaseDate(time);
        return clone;
    }

    public static List<PdfDocument> pdfDocsOnly(List<PdfDocument> docs)
    {
        List<PdfDocument> ret = new ArrayList<PdfDocument>();
        for (PdfDocument d : docs)
            if (d.isTypePdf())
                ret.add(d);
        return ret;
    }

    public static List<PdfDocument> htmlDocsOnly(List<PdfDocument> docs)
    {
        List<PdfDocument> ret = new ArrayList<PdfDocument>();
        for (PdfDocument d : docs)
            if (d.isTypeHtml())
                ret.add(d);
        return ret;
    }

    public int getId()
    {
        return mId;
    }

    public int getParentId()
    {
        return mParentId;
    }

    public int getParentIdOrSelfId()
    {
        return mParentId < 0 ? mId : mParentId;
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    /**
     * The group the document was listed in. A document read from storage finds its group by id in
     * the current places (EOL groups included); null when the group is unknown there.
     */
    public PdfGroup getGroup()
    {
        if (mGroup != null)
            return mGroup;

        AppState state = App.get() != null ? App.get().getState() : null;
        if (state == null || state.getPdfPlaces() == null)
            return null;

        PdfGroup g = state.getPdfPlaces().findGroupById(mGroupId);
        if (g == null)
            g = state.getPdfPlaces().findEolGroupById(mGroupId);
        return g;
    }

    public String getName()
    {
        return mName;
    }

    public String getFiletype()
    {
        return mFiletype;
    }

    public boolean isTypePdf()
    {
        return FILETYPE_PDF.equalsIgnoreCase(mFiletype);
    }

    public boolean isTypeHtml()
    {
        return FILETYPE_HTML.equalsIgnoreCase(mFiletype);
    }

    public Date getReleaseDateFull()
    {
        return mReleaseDateFull;
    }

    public String getReleaseDateFullStr()
    {
        return mReleaseDateFullStr;
    }

    public int getYear()
    {
        return mYear;
    }

    public int getMonth()
    {
        return mMonth;
    }

    public Date getEndDate()
    {
        return mEndDate;
    }

    public Date getPdfUpdate()
    {
        return mPdfUpdate;
    }

    public Date getMediaUpdate()
    {
        return mMediaUpdate;
    }

    public Date getMediaJsonUpdate()
    {
        return mMediaJsonUpdate;
    }

    public long getPdfSize()
    {
        return mPdfSize;
    }

    public long getMediaSize()
    {
        return mMediaSize;
    }

    public long getPreviewSize()
    {
        return mPreviewSize;
    }

    /**
     * Url of the zip with the whole issue (PDF or HTML pages plus media).
     */
    public String getZipUrl()
    {
        return mZipUrl;
    }

    /**
     * Url of the zip with the preview pages, null when the issue has no preview.
     */
    public String getPreviewZipUrl()
    {
        return mPreviewZipUrl;
    }

    /**
     * Mirror url of the issue zip, used only when isOnAkamai().
     */
    public String getAkamaiZipUrl()
    {
        return mAkamaiZipUrl;
    }

    /**
     * Url of a single page zip for page-by-page loading; "%d" stands for the page number.
     */
    public String getPdfZipPPDUrlTemplate()
    {
        return mPpdUrlTemplate;
    }

    public String getPdfAkamaiZipPPDUrlTemplate()
    {
        return mAkamaiPpdUrlTemplate;
    }

    public boolean isOnAkamai()
    {
        return mOnAkamai;
    }

    /**
     * @param large true for the large cover, false for the small thumbnail; the other one is used
     *              when only one is listed
     */
    public String getCoverUrl(boolean large)
    {
        if (large)
            return mCoverUrl != null ? mCoverUrl : mThumbUrl;
        return mThumbUrl != null ? mThumbUrl : mCoverUrl;
    }

    /**
     * Cover images change with the PDF, so the PDF update time is their version.
     */
    public String getCoverVersion()
    {
        return Long.toString(mPdfUpdate.getTime());
    }

    /**
     * @param pageNo page number as the server counts it (one-based)
     * @return null when the document lists no page thumbnails
     */
    public String getPageThumbUrl(int pageNo)
    {
        if (mPageThumbUrlTemplate == null)
            return null;
        return String.format(mPageThumbUrlTemplate, pageNo);
    }

    public boolean getFlagHasMedia()
    {
        return mHasMedia;
    }

    public boolean getFlagPageByPage()
    {
        return mPageByPage;
    }

    /**
     * Hidden documents are not shown in lists unless the user has access to them.
     */
    public boolean isDocumentHidden()
    {
        return mHidden;
    }

    /**
     * A value of the document's "properties" object as string, null when absent.
     */
    public String getProperty(String key)
    {
        if (!mProperties.has(key) || mProperties.isNull(key))
            return null;
        return mProperties.optString(key, null);
    }

    public int[] getCategories()
    {
        return mCategories;
    }

    /**
     * @return true when the document is in every one of the given categories
     */
    public boolean hasCategories(int[] ids)
    {
        for (int id : ids)
        {
            boolean found = false;
            for (int c : mCategories)
            {
                if (c == id)
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * The document's own single purchase products, available or not (never null).
     */
    public List<AboProduct> getSinglePurchaseProducts()
    {
        return mSinglePurchaseProducts;
    }

    /**
     * The first available product of the document's own single purchase products, or null.
     */
    public AboProduct getSinglePurchaseProductAvailablePerDoc()
    {
        for (AboProduct p : mSinglePurchaseProducts)
            if (p.isAvailable())
                return p;
        return null;
    }

    /**
     * The product to buy this single issue with: the document's own available product, else the
     * group's single purchase product entitled to this release date, else null.
     */
    public AboProduct getSinglePurchaseProduct()
    {
        AboProduct perDoc = getSinglePurchaseProductAvailablePerDoc();
        if (perDoc != null)
            return perDoc;

        PdfGroup group = getGroup();
        if (group == null)
            return null;
        AboProduct groupProduct = group.getSinglePurchaseProduct();
        if (groupProduct == null || !groupProduct.isAvailable())
            return null;
        return AboProduct.createSinglePurchaseEntitledProduct(this);
    }

    public boolean hasFreeIssueProduct()
    {
        for (AboProduct p : mSinglePurchaseProducts)
            if (p.isFreeIssueProduct())
                return true;
        return false;
    }

    /**
     * Name of the event the zip download of this document posts its progress under.
     */
    public String getEvQueueZipDirEvent()
    {
        return ZipDir.getEvQueueZipDirEvent(mId);
    }

    /** A string that may be null (see readStr). */
    static void writeStr(DataOutput out, String s) throws IOException
    {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    static String readStr(DataInput in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Writes the document without its group (only the group id). deserialize reads it back.
     */
    public void serialize(DataOutput out) throws IOException
    {
        out.writeInt(SERIAL_VERSION);
        out.writeInt(mId);
        out.writeInt(mParentId);
        out.writeInt(mGroupId);
        writeStr(out, mName);
        writeStr(out, mFiletype);
        writeStr(out, mReleaseDateFullStr);
        out.writeLong(mReleaseDateFull.getTime());
        out.writeLong(mEndDate == null ? Long.MIN_VALUE : mEndDate.getTime());
        out.writeLong(mPdfUpdate.getTime());
        out.writeLong(mMediaUpdate.getTime());
        out.writeLong(mMediaJsonUpdate.getTime());
        out.writeLong(mPdfSize);
        out.writeLong(mMediaSize);
        out.writeLong(mPreviewSize);
        writeStr(out, mZipUrl);
        writeStr(out, mPreviewZipUrl);
        writeStr(out, mAkamaiZipUrl);
        writeStr(out, mPpdUrlTemplate);
        writeStr(out, mAkamaiPpdUrlTemplate);
        writeStr(out, mCoverUrl);
        writeStr(out, mThumbUrl);
        writeStr(out, mPageThumbUrlTemplate);
        out.writeBoolean(mOnAkamai);
        out.writeBoolean(mHasMedia);
        out.writeBoolean(mPageByPage);
        out.writeBoolean(mHidden);
        out.writeInt(mCategories.length);
        for (int c : mCategories)
            out.writeInt(c);
        out.writeUTF(mProperties.toString());
        out.writeInt(mSinglePurchaseProducts.size());
        for (AboProduct p : mSinglePurchaseProducts)
            p.p4pCacheSerialize(out);
    }

    public static PdfDocument deserialize(DataInput in) throws IOException
    {
        return deserialize(in, null);
    }

    /**
     * @param group the group the document is read with, null to look it up by id later
     */
    static PdfDocument deserialize(DataInput in, PdfGroup group) throws IOException
    {
        if (in.readInt() != SERIAL_VERSION)
            throw new IOException("stored document in older version");

        PdfDocument doc = new PdfDocument();
        doc.mGroup = group;
        doc.mId = in.readInt();
        doc.mParentId = in.readInt();
        doc.mGroupId = in.readInt();
        doc.mName = readStr(in);
        doc.mFiletype = readStr(in);
        doc.mReleaseDateFullStr = readStr(in);
        doc.mReleaseDateFull = new Date(in.readLong());
        Calendar cal = Calendar.getInstance();
        cal.setTime(doc.mReleaseDateFull);
        doc.mYear = cal.get(Calendar.YEAR);
        doc.mMonth = cal.get(Calendar.MONTH);
        long end = in.readLong();
        doc.mEndDate = end == Long.MIN_VALUE ? null : new Date(end);
        doc.mPdfUpdate = new Date(in.readLong());
        doc.mMediaUpdate = new Date(in.readLong());
        doc.mMediaJsonUpdate = new Date(in.readLong());
        doc.mPdfSize = in.readLong();
        doc.mMediaSize = in.readLong();
        doc.mPreviewSize = in.readLong();
        doc.mZipUrl = readStr(in);
        doc.mPreviewZipUrl = readStr(in);
        doc.mAkamaiZipUrl = readStr(in);
        doc.mPpdUrlTemplate = readStr(in);
        doc.mAkamaiPpdUrlTemplate = readStr(in);
        doc.mCoverUrl = readStr(in);
        doc.mThumbUrl = readStr(in);
        doc.mPageThumbUrlTemplate = readStr(in);
        doc.mOnAkamai = in.readBoolean();
        doc.mHasMedia = in.readBoolean();
        doc.mPageByPage = in.readBoolean();
        doc.mHidden = in.readBoolean();
        int cats = in.readInt();
        doc.mCategories = new int[cats];
        for (int i = 0; i < cats; i++)
            doc.mCategories[i] = in.readInt();
        try
        {
            doc.mProperties = new JSONObject(in.readUTF());
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        int prods = in.readInt();
        for (int i = 0; i < prods; i++)
        {
            AboProduct p = new AboProduct(group != null ? group.getParentGroupOrSelf() : null, doc);
            try
            {
                p.p4pCacheDeserialize(in);
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new IOException(t);
            }
            doc.mSinglePurchaseProducts.add(p);
        }
        return doc;
    }

    @Override
    public String toString()
    {
        return "PdfDocument{" + mId + ", group " + mGroupId + ", " + mReleaseDateFullStr + "}";
    }
}
