/*
 * Read-only search result article built by streaming one JSON object through a Gson JsonReader.
 * Known keys fill the id, issue, group, date and bookmark fields; any other key is kept as a
 * string in mContent only when the app callback's getValidKeysForTMGSContent() lists it, otherwise
 * its value is skipped. getIssue() resolves the issue id against the current place list and then
 * the archive.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TMGSArticle class is read only.
 */
public class TMGSArticle {

    private static final boolean DBG = false;

    public static final String K_ARTICLE_ID = "article_id";
    public static final String K_GS_ID = "id";
    public static final String K_ISSUE_ID = "document_id";
    public static final String K_GROUP_ID = "pdf_place_id";
    public static final String K_RELEASE_DATE = "release_date";
    public static final String K_BOOKMARK_ID = "bookmarkId";
    public static final String K_ARTICLE_HERMES_ID = "hermesId";


    protected String mGsId;
    protected int mIssueId;
    protected int mGroupId;
    protected String mReleaseDateStr;
    protected Date mDate;
    protected String mBookmarkId;
    protected String mArticleId;

    protected JSONObject mContent = new JSONObject();

    /**
     * Placeholder built from a date alone: both ids become "dummyId-" plus the date's
     * milliseconds, so 5000 ms gives "dummyId-5000"; issue and group ids stay 0, and a null date
     * throws.
     */
    public TMGSArticle(Date date) {
        mDate = date;
        mArticleId = mGsId = "dummyId-"+mDate.getTime();
        mContent = new JSONObject();
    }

    /**
     * The reader must sit at the start of an object, which is consumed through endObject; keys
     * absent from the JSON leave their fields null or 0.
     */
    public TMGSArticle(JsonReader reader, DateFormat dateFormatFull) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(K_GS_ID)) {
                mGsId = reader.nextString();
            }
            else if (name.equals(K_ISSUE_ID)) {
                mIssueId = reader.nextInt();
            }
            else if (name.equals(K_GROUP_ID)) {
                mGroupId = reader.nextInt();
            }
            else if (name.equals(K_RELEASE_DATE)) {
                // The raw string is kept even when parsing fails.
                mReleaseDateStr = reader.nextString();
                try {
                    mDate = dateFormatFull.parse(mReleaseDateStr);
                } catch (Throwable t) {
                    // unparsable date leaves mDate unset
                }
            }
            else if (name.equals(K_ARTICLE_ID) || (name.equals(K_ARTICLE_HERMES_ID) && mArticleId == null)) {
                // article_id always wins, as hermesId is taken only while no id is set: hermesId
                // "H" then article_id "A" ends as "A", and "A" then "H" skips "H".
                mArticleId = reader.nextString();
            }
            else if (name.equals(K_ARTICLE_HERMES_ID)) {
                // article id already set
                reader.skipValue();
            }
            else if (name.equals(K_BOOKMARK_ID)) {
                mBookmarkId = reader.nextString();
            }
            else {
                // Values of other keys are dropped with skipValue, which also passes over nested
                // objects; listed keys are read with nextString and stored as strings.
                if (isValidKey(name))
                    try {
                        mContent.put(name, reader.nextString());
                    } catch (JSONException e) {
                        // ignore invalid content value
                    }
                else
                    reader.skipValue();
            }
        }
        reader.endObject();
    }

    private boolean isValidKey(String key) {

        if(key == null)
            return false;

        // Matching is case-insensitive, and the list is fetched from the app callback on every key
        // check.
        final String[] validKeys = TMGSManager.get().getAppCallback().getValidKeysForTMGSContent();
        if(validKeys != null) {
            for(String vKey : validKeys) {
                if(vKey.equalsIgnoreCase(key))
                    return true;
            }
        }
        return false;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }

    public Date getDate() {
        return mDate;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getGsId() {
        return mGsId;
    }

    public PdfDocument getIssue() {
        try {
            // Current place list first, then the archive; any exception, such as missing state, is
            // swallowed and the result is null.
            PdfDocument issue = App.get().getState().getPdfPlaces().findDocumentById(getIssueId());
            if ((issue != null))
                return issue;

            issue = App.get().archive().getDocument(getIssueId());
            if (issue != null)
                return issue;

        } catch(Throwable t) {
            /* Silent error, don't print */
        }

        return null;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public String getProperty(String key) {
        // Null when the key was not stored, because it was absent or not a listed key.
        return mContent.optString(key, null);
    }

    public String getReleaseDateStr() {
        return mReleaseDateStr;
    }
}
