package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark kept in the cloud: a page bookmark or article (audio) bookmark as key/value, or a cut
 * out / article text as file. Built by CloudBookmarksManagerFactory, which fills the fields.
 */
public class CloudBookmark
{
    protected String mType;
    protected CloudKV mCloudKV;
    protected CloudFile mCloudFile;
    /**
     * Creation time in seconds.
     */
    protected long mTimestamp;
    protected int mPdfDocumentId = -1;
    protected int mPdfGroupId = -1;
    protected String mArticleId;
    protected PdfDocument mPdf;
    protected Date mPdfReleaseDate;
    protected int mYear;
    protected int mMonth;
    protected int mDayOfWeek;
    protected int mDayOfMonth;
    /**
     * One-based raw page number (-1 for bookmarks that point at no page).
     */
    protected int mRawPageNo;
    protected boolean mRequirePdfToShow = true;
    protected String mPlatform;

    /**
     * Content of the bookmark's file (cut out image or article text) set on this device.
     */
    protected byte[] mFileData;

    public CloudBookmark()
    {
    }

    /**
     * Newest first.
     */
    public static Comparator<CloudBookmark> getComparatorByLatestTimestamp()
    {
        return new Comparator<CloudBookmark>()
        {
            @Override
            public int compare(CloudBookmark lhs, CloudBookmark rhs)
            {
                return rhs.mTimestamp < lhs.mTimestamp ? -1 : (rhs.mTimestamp == lhs.mTimestamp ? 0 : 1);
            }
        };
    }

    public String getType()
    {
        return mType;
    }

    public CloudKV getCloudKV()
    {
        return mCloudKV;
    }

    public CloudFile getCloudFile()
    {
        return mCloudFile;
    }

    /**
     * Creation time in seconds.
     */
    public long getTimestamp()
    {
        return mTimestamp;
    }

    public int getPdfDocumentId()
    {
        return mPdfDocumentId;
    }

    public String getArticleId()
    {
        return mArticleId;
    }

    /**
     * Zero-based raw page index.
     */
    public int getRawPageIdx()
    {
        return mRawPageNo - 1;
    }

    /**
     * The bookmarked issue, looked up in the current places and then in the archive when the
     * factory did not find it; null if unknown.
     */
    public PdfDocument getPdfDocument()
    {
        if (mPdf == null)
        {
            try
            {
                mPdf = App.get().getState().getPdfPlaces().findDocumentById(mPdfDocumentId);
                if (mPdf == null)
                    mPdf = App.get().archive().getDocument(mPdfDocumentId);
            }
            catch (Throwable t)
            {
                // no state yet
            }
        }
        return mPdf;
    }

    /**
     * True when the bookmarked issue is downloaded.
     */
    public boolean isPdfDownloaded()
    {
        PdfDocument doc = getPdfDocument();
        if (doc == null)
            return false;
        ZipDir dir = App.get().getZipDirForDoc(doc);
        return dir != null && dir.getStatus() == ZipDir.READY;
    }

    /**
     * Marks the bookmark's value and file as deleted; the deletion reaches the server with the
     * next synchronization.
     */
    public void delete()
    {
        if (mCloudKV != null)
            mCloudKV.delete();
        if (mCloudFile != null)
            mCloudFile.delete();
        if (CloudManager.isInitialized())
            CloudManager.get().changed();
    }

    /**
     * Sets the article text as content of the bookmark's file.
     */
    public void setFileData(String text)
    {
        setFileData(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets the cut out image (PNG) as content of the bookmark's file.
     */
    public void setFileData(Bitmap bmp)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        setFileData(bos.toByteArray());
    }

    /**
     * Keeps the content and, when the cloud is open, writes it to the file's place on the device.
     */
    protected void setFileData(byte[] data)
    {
        mFileData = data;
        if (mCloudFile != null && CloudManager.isInitialized())
        {
            if (saveDataToPath(CloudManager.get().getFileOnDisk(mCloudFile.getName()).getAbsolutePath()))
                mCloudFile.setDownloaded(true);
        }
    }

    /**
     * Writes the content set with setFileData to a file.
     *
     * @return false when there is no content or writing failed
     */
    public boolean saveDataToPath(String path)
    {
        if (mFileData == null)
            return false;
        try
        {
            File f = new File(path);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(f);
            try
            {
                os.write(mFileData);
            }
            finally
            {
                os.close();
            }
            return true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * The form CloudBookmarksManagerFactory.createCloudBookmarkFromJSON reads back.
     */
    public JSONObject toJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(CloudBookmarksManager.KEY_TYPE, mType);
            json.put(CloudBookmarksManager.KEY_PDF_DOCUMENT_ID, mPdfDocumentId);
            if (mArticleId != null)
                json.put(CloudBookmarksManager.KEY_ARTICLE_ID, mArticleId);
            json.put(CloudBookmarksManager.KEY_PDF_GROUP_ID, mPdfGroupId);
            json.put(CloudBookmarksManager.KEY_RAW_PAGE_NUMBER, mRawPageNo);
            json.put(CloudBookmarksManager.KEY_REQUIRE_PDF, mRequirePdfToShow);
            json.put(CloudBookmarksManager.KEY_TIMESTAMP, mTimestamp);
            json.put(CloudBookmarksManager.KEY_RELEASE_DATE, mPdfReleaseDate != null ? mPdfReleaseDate.getTime() : 0L);
            json.put(CloudBookmarksManager.KEY_PLATFORM, mPlatform != null ? mPlatform : "");
            if (mCloudKV != null)
                json.put(CloudBookmarksManager.KEY_CLOUDKV, mCloudKV.toJSONObject());
            if (mCloudFile != null)
                json.put(CloudBookmarksManager.KEY_CLOUD_FILE, mCloudFile.toJSONObject());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
