/*
 * Builds CloudBookmark objects from four sources: cloud files carrying metadata, key/value entries
 * whose key encodes the bookmark, JSON snapshots, and new user selections (an article's text or a
 * bitmap cut-out). The file and key/value paths return null for deleted entries. They then look up
 * the PDF document among the app state's pdf places and then in the archive, and split its release
 * date into year, month and day fields. Types not handled here fall through to the
 * createCustomCloudBookmark overloads, which return null in this class. Most builders catch any
 * Throwable, print it and return null. The class also creates the bookmarks manager, either
 * registered for cloud manager events or bound to a service.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.Parse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarksManagerFactory {

    /**
     * Handles only the cut_out, text_cut and text_article types, reading each field from string
     * metadata. Every other type goes to createCustomCloudBookmark(CloudFile).
     */
    public CloudBookmark createCloudBookmark ( CloudFile file ) {
        try {
            if ( file.isDeleted() )
                return null;

            // A file without a Type key counts as "bookmark", which this branch does not handle,
            // so it takes the custom path.
            String type = file.getMeta("Type", "bookmark");

            if ( type.equals("cut_out") ||
                    type.equals("text_cut") ||
                    type.equals("text_article") ) {

                CloudBookmark cb = new CloudBookmark();

                cb.mType = type;

                cb.mCloudFile = file;
                // Metadata values are strings, so they are converted through Parse, with 0 as the
                // timestamp default and -1 as the document id default.
                cb.mTimestamp = Parse.longInteger(file.getMeta("Timestamp", null), 0);
                cb.mPdfDocumentId = Parse.integer(file.getMeta("Issueid", null), -1);
                cb.mArticleId = file.getMeta("Articleid", null);

                // The live pdf places are searched first and the archive second. If neither knows
                // the id, mPdf and mPdfReleaseDate stay unset.
                PdfDocument pdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
                if (pdf == null)
                    pdf = App.get().archive().getDocument(cb.mPdfDocumentId);
                if ( pdf != null ) {
                    cb.mPdf = pdf;
                    cb.mPdfReleaseDate = pdf.getReleaseDateFull();
                }

                Calendar calendar = Calendar.getInstance();
                // With no release date the calendar is set to epoch 0, so the date fields show 1
                // January 1970, or 31 December 1969 in time zones behind UTC. Calendar.MONTH is
                // zero-based, so a March release gives mMonth 2.
                calendar.setTime(cb.mPdfReleaseDate!=null?cb.mPdfReleaseDate:new Date(0));
                cb.mYear = calendar.get(Calendar.YEAR);
                cb.mMonth = calendar.get(Calendar.MONTH);
                cb.mDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                cb.mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                // The fallbacks here are page 1, group -1, requiring the PDF ("1" means true) and
                // the current device's platform.
                cb.mRawPageNo = Parse.integer(file.getMeta("Pageid", null), 1);
                cb.mPdfGroupId = Parse.integer(file.getMeta("Groupid", "-1"), -1);
                cb.mRequirePdfToShow = Parse.bool((file.getMeta("Requireissue", "1")), true);
                cb.mPlatform = file.getMeta("Platform", getPlatform());

                return cb;
            }

            // other types are handled by subclasses
            return createCustomCloudBookmark(file);

        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Malformed JSON text throws inside the constructor and yields null.
     */
    public CloudBookmark createCloudBookmarkFromJSON ( String json ) {
        try {
            return createCloudBookmarkFromJSON(new JSONObject(json));
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Hook for file types this class does not recognise. It returns null here.
     */
    public CloudBookmark createCustomCloudBookmark( CloudFile file ) {
        return null;
    }

    /**
     * Dispatches on key prefix: "bmp_" builds a page bookmark, "av_" builds an av bookmark, and
     * anything else goes to the custom hook.
     */
    public CloudBookmark createCloudBookmark ( CloudKV kv ) {
        try {
            if ( kv.isDeleted() )
                return null;

            if ( kv.key().startsWith("bmp_") )
                return createCloudPageBookmark(kv);


            if ( kv.key().startsWith("av_") )
                return createCloudAvBookmark(kv);

            return createCustomCloudBookmark(kv);
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Restores a snapshot that uses cb-prefixed keys. Every key read with a getX call is required,
     * so one missing key makes the whole result null. The article id and the nested KV and file
     * objects are optional, and those fromJSON calls return null when the object is absent. The
     * year, month and day fields are not derived on this path. The document is looked up only in
     * the pdf places, and only when app state exists.
     */
    public CloudBookmark createCloudBookmarkFromJSON ( JSONObject json ) {
        try {
            CloudBookmark cb = new CloudBookmark();
            cb.mType = json.getString("cbType");
            cb.mPdfDocumentId = json.getInt("cbPdfId");
            cb.mArticleId = json.optString("cbArticleId", null);
            cb.mPdfGroupId = json.getInt("cbPdfGroupId");
            cb.mRawPageNo = json.getInt("cbRawPageNo");
            cb.mRequirePdfToShow = json.getBoolean("cbRequirePdf");
            cb.mTimestamp = json.getLong("cbTimestamp");
            // The release date is stored as epoch milliseconds.
            cb.mPdfReleaseDate = new Date(json.getLong("cbReleaseDate"));
            cb.mPlatform = json.getString("cbPlatform");

            JSONObject cloudKVJSON = json.optJSONObject("cbCloudKV");
            cb.mCloudKV = CloudKV.fromJSON(cloudKVJSON);

            JSONObject cloudFileJSON = json.optJSONObject("cbCloudFile");
            cb.mCloudFile = CloudFile.fromJSON(cloudFileJSON);

            if ( App.get().getState() != null )
                cb.mPdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);

            return cb;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
        }
        return null;

    }

    public CloudBookmark createCustomCloudBookmark ( CloudKV kv ) {
        return null;
    }

    /**
     * The stored value is the bookmark's timestamp, read as 0 when it is not numeric. A
     * non-numeric id in the key throws NumberFormatException, which is caught and returns null
     * without deleting the entry.
     */
    public CloudBookmark createCloudAvBookmark ( CloudKV kv ) {
        try {

            if ( kv.isDeleted() )
                return null;

            if ( !kv.key().startsWith("av_"))
                return null;

            CloudBookmark bmp = new CloudBookmark();
            bmp.mPlatform = "";
            bmp.mCloudKV = kv;
            bmp.mTimestamp = kv.valAsLong(0);

            // av_<groupId>_<pdfDocumentId>_<articleId>
            String [] keyElements = kv.key().split("_", 4);
            int pdfGroupId = -1;
            int pdfDocumentId = -1;
            String articleId = null;

            // A key with fewer than four parts is marked deleted, which also clears its sync flag,
            // and produces no bookmark.
            if ( keyElements.length!=4) {
                kv.delete();
                return null;
            }
            else {
                pdfGroupId = Integer.parseInt(keyElements[1]);
                pdfDocumentId = Integer.parseInt(keyElements[2]);
                articleId = keyElements[3];
            }

            bmp.mPdfGroupId = pdfGroupId;
            bmp.mPdfDocumentId = pdfDocumentId;
            bmp.mArticleId = articleId;

            // -1 means the bookmark points at an article rather than a page.
            bmp.mRawPageNo = -1;
            bmp.mType = "av_bookmark";
            bmp.mRequirePdfToShow = true;

            PdfDocument pdf = App.get().getState().getPdfPlaces().findDocumentById(bmp.mPdfDocumentId);
            if (pdf == null)
                pdf = App.get().archive().getDocument(bmp.mPdfDocumentId);
            if ( pdf != null ) {
                bmp.mPdf = pdf;
                // When the document is found, its own group id replaces the one parsed from the
                // key.
                bmp.mPdfGroupId = pdf.getGroupId();
                bmp.mPdfReleaseDate = pdf.getReleaseDateFull();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bmp.mPdfReleaseDate!=null?bmp.mPdfReleaseDate:new Date(0));

            bmp.mYear = calendar.get(Calendar.YEAR);
            bmp.mMonth = calendar.get(Calendar.MONTH);
            bmp.mDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            bmp.mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            return bmp;

        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a new text article bookmark backed by an unsynced CloudFile. The caller's page
     * number is zero-based and is stored one-based, so pageNo 0 becomes Pageid "1". The metadata
     * uses the same keys that createCloudBookmark(CloudFile) reads back. Requireissue is not
     * written, so it reads back as true. The year, month and day fields are left unset.
     */
    public CloudBookmark createCloudBookmarkArticle ( String text, int pdfDocId, int groupId, Date releaseDate, int pageNo, String articleId ) {
        try {
            CloudBookmark cb = new CloudBookmark();

            cb.mType = "text_article";

            cb.mPdfGroupId = groupId;
            cb.mPdfDocumentId = pdfDocId;
            cb.mArticleId = articleId;
            cb.mPdfReleaseDate = releaseDate;
            cb.mRawPageNo = pageNo + 1;
            cb.mPlatform = getPlatform();

            cb.mTimestamp = getTimestamp();

            // setup metadata
            JSONObject metadata = new JSONObject();
            metadata.put("Type", cb.mType);
            metadata.put("Groupid", Integer.toString(cb.mPdfGroupId));
            metadata.put("Issueid", Integer.toString(cb.mPdfDocumentId));
            metadata.put("Articleid", cb.mArticleId);
            metadata.put("Pageid", Integer.toString(cb.mRawPageNo));
            metadata.put("Platform", cb.mPlatform);
            metadata.put("Timestamp", Long.toString(cb.mTimestamp));
            // The file is named with the current millisecond, and sync is false, so needsSync()
            // reports true until an upload marks it.
            cb.mCloudFile = new CloudFile(CloudManager.get(), this.genUniqueFileName(), new Date(), metadata, false);
            if ( App.get().getState() != null )
                cb.mPdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
            cb.setFileData(text);

            return cb;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Same as the article builder, but with no article id and a bitmap as the file data.
     */
    public CloudBookmark createCloudBookmarkCutOut ( Bitmap bmp, int pdfDocId, int groupId, Date releaseDate, int pageNo ) {
        try {
            CloudBookmark cb = new CloudBookmark();

            cb.mType = "cut_out";

            cb.mPdfGroupId = groupId;
            cb.mPdfDocumentId = pdfDocId;
            cb.mPdfReleaseDate = releaseDate;
            cb.mRawPageNo = pageNo + 1;
            cb.mPlatform = getPlatform();

            cb.mTimestamp = getTimestamp();

            // setup metadata
            JSONObject metadata = new JSONObject();
            metadata.put("Type", cb.mType);
            metadata.put("Groupid", Integer.toString(cb.mPdfGroupId));
            metadata.put("Issueid", Integer.toString(cb.mPdfDocumentId));
            metadata.put("Pageid", Integer.toString(cb.mRawPageNo));
            metadata.put("Platform", cb.mPlatform);
            metadata.put("Timestamp", Long.toString(cb.mTimestamp));
            cb.mCloudFile = new CloudFile(null, this.genUniqueFileName(), new Date(), metadata, false);
            if ( App.get().getState() != null )
                cb.mPdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
            cb.setFileData(bmp);

            return cb;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * The three registrations connect the manager to cloud manager initialisation, sync and
     * file-ready events before it is returned.
     */
    public CloudBookmarksManager createCloudBookmarksManagerInstance(Context ctx) {
        CloudBookmarksManager cloudManager = new CloudBookmarksManager();

        EV.register("evCloudManagerInitialized", cloudManager);
        EV.register("evCloudManagerSync", cloudManager);
        EV.register("evCloudManagerFileReady", cloudManager);

        return cloudManager;
    }

    /**
     * Binding is asynchronous, so the manager is returned before the service connection arrives
     * through its b connection object. BIND_AUTO_CREATE starts the service if it is not already
     * running.
     */
    public CloudBookmarksManager createCloudBookmarksManagerViaServiceInstance(Context ctx) {
        try {
            CloudBookmarksManager cloudManager = new CloudBookmarksManagerViaService();
            ctx.bindService(new Intent(ctx, CloudBookmarksService.class), ((CloudBookmarksManagerViaService)cloudManager).b, Context.BIND_AUTO_CREATE);
            return cloudManager;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Reads a key of the form bmp_<pdfDocumentId>_<pageNo>, whose value holds the timestamp. The
     * split has no limit, so the key must contain exactly two underscores. For example,
     * "bmp_120_5" gives document 120 and page 5, and the page is kept as written.
     */
    public CloudBookmark createCloudPageBookmark ( CloudKV kv ) {
        try {

            if ( kv.isDeleted() )
                return null;

            if ( !kv.key().startsWith("bmp_"))
                return null;

            CloudBookmark bmp = new CloudBookmark();
            bmp.mPlatform = "";
            bmp.mCloudKV = kv;
            bmp.mTimestamp = kv.valAsLong(0);

            // bmp_<pdfDocumentId>_<pageNo>
            String [] keyElements = kv.key().split("_");
            int pdfDocumentId = -1;
            int pageNo=-1;

            if ( keyElements.length!=3) {
                kv.delete();
                return null;
            }
            else {
                pdfDocumentId = Integer.parseInt(keyElements[1]);
                pageNo = Integer.parseInt(keyElements[2]);
            }

            bmp.mPdfDocumentId = pdfDocumentId;
            bmp.mRawPageNo = pageNo;

            bmp.mType = "bookmark";
            bmp.mRequirePdfToShow = true;

            PdfDocument pdf = App.get().getState().getPdfPlaces().findDocumentById(bmp.mPdfDocumentId);
            if (pdf == null)
                pdf = App.get().archive().getDocument(bmp.mPdfDocumentId);
            if ( pdf != null ) {
                bmp.mPdf = pdf;
                // The group id is set only when the document is found. Otherwise the field keeps
                // its default.
                bmp.mPdfGroupId = pdf.getGroupId();
                bmp.mPdfReleaseDate = pdf.getReleaseDateFull();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bmp.mPdfReleaseDate!=null?bmp.mPdfReleaseDate:new Date(0));

            bmp.mYear = calendar.get(Calendar.YEAR);
            bmp.mMonth = calendar.get(Calendar.MONTH);
            bmp.mDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            bmp.mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            return bmp;

        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The name is the current time in milliseconds, so two calls within the same millisecond
     * return the same name.
     */
    public String genUniqueFileName() {
        return Long.toString(System.currentTimeMillis());
    }

    public String getPlatform() {

        String platform = "Android";

        // Kindle is checked before BlackBerry, and plain "Android" is the result when neither
        // check matches.
        if ( App.get().AMAZON_KINDLE())
            platform = "Kindle";
        else if ( App.get().BLACKBERRY() )
            platform = "BB";

        return platform;
    }

    public long getTimestamp() {

        return App.get().getUnixTimestamp();
    }

}
