package com.obnomex.p4p.pdfmedia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rich media of an issue: per raw page a list of items (articles, galleries, photos, videos,
 * links, ...) with their place on the page. Read from media.json in the issue directory; files the
 * items name are relative to that directory.
 */
public class PdfMedia
{
    public static final String MEDIA_JSON_FILE = "media.json";

    public static final String TYPE_ARTICLE = "article";
    public static final String TYPE_ARTICLE_HTML = "article_html";
    public static final String TYPE_BLACKBOX = "blackbox";
    public static final String TYPE_GALLERY = "gallery";
    public static final String TYPE_GALLERY_EMBEDDED = "gallery_embedded";
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_VIDEO_BRIGHTCOVE = "video_brightcove";
    public static final String TYPE_HTML5 = "html5";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_PAGE = "page";

    protected File mMediaDir;
    protected JSONObject mJson;
    protected List<JSONObject> mPageJsons = new ArrayList<JSONObject>();
    protected List<List<PdfMediaItem>> mPages = new ArrayList<List<PdfMediaItem>>();
    /**
     * Icon files by item type, relative to the media dir.
     */
    protected Map<String, String> mIconFiles = new HashMap<String, String>();

    protected PdfMedia(File mediaDir, JSONObject json) throws JSONException
    {
        mMediaDir = mediaDir;
        mJson = json;

        JSONArray pages = json.optJSONArray("pages");
        if (pages != null)
        {
            for (int p = 0; p < pages.length(); p++)
            {
                JSONObject page = pages.optJSONObject(p);
                if (page == null)
                    page = new JSONObject();
                mPageJsons.add(page);
                mPages.add(parsePageItems(page, p));
            }
        }

        JSONObject icons = json.optJSONObject("icons");
        if (icons != null)
        {
            for (Iterator<String> it = icons.keys(); it.hasNext(); )
            {
                String type = it.next();
                mIconFiles.put(type, icons.getString(type));
            }
        }
    }

    /**
     * @return the media of the issue directory, null when it has no (readable) media.json
     */
    public static PdfMedia load(File mediaDir)
    {
        File f = new File(mediaDir, MEDIA_JSON_FILE);
        if (!f.exists())
            return null;
        try
        {
            return new PdfMedia(mediaDir, new JSONObject(TextUtils.loadTextFile(f)));
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Builds the items of one page; items of unknown type are left out. The item index (getIdx)
     * is the position in the page's "items" array.
     */
    protected List<PdfMediaItem> parsePageItems(JSONObject page, int rawPageIdx) throws JSONException
    {
        List<PdfMediaItem> items = new ArrayList<PdfMediaItem>();
        int pageNo = page.optInt("pageNo", rawPageIdx + 1);
        JSONArray arr = page.optJSONArray("items");
        if (arr == null)
            return items;
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject json = arr.getJSONObject(i);
            PdfMediaItem item = createItem(json.optString("type", ""));
            if (item == null)
                continue;
            item.setup(this, json, rawPageIdx, json.optInt("pageNo", pageNo), i);
            items.add(item);
        }
        return items;
    }

    protected PdfMediaItem createItem(String type)
    {
        if (TYPE_ARTICLE.equals(type))
            return new PdfArticleJson();
        if (TYPE_ARTICLE_HTML.equals(type))
            return new PdfArticleHtml();
        if (TYPE_BLACKBOX.equals(type))
            return new PdfBlackBox();
        if (TYPE_GALLERY.equals(type))
            return new PdfGallery();
        if (TYPE_GALLERY_EMBEDDED.equals(type))
            return new PdfGalleryEmbedded();
        if (TYPE_PHOTO.equals(type))
            return new PdfPhoto();
        if (TYPE_VIDEO.equals(type))
            return new PdfVideo();
        if (TYPE_VIDEO_BRIGHTCOVE.equals(type))
            return new PdfVideoBrightcove();
        if (TYPE_HTML5.equals(type))
            return new PdfHtml5();
        if (TYPE_LINK.equals(type))
            return new PdfViewable();
        if (TYPE_PAGE.equals(type))
            return new PdfPage();
        return null;
    }

    public File getMediaDir()
    {
        return mMediaDir;
    }

    /**
     * Number of raw pages the media lists.
     */
    public int getPagesCount()
    {
        return mPages.size();
    }

    /**
     * @return the items of the raw page, null for a page the media does not list
     */
    public List<PdfMediaItem> getMediaForPage(int rawPageIdx)
    {
        if (rawPageIdx < 0 || rawPageIdx >= mPages.size())
            return null;
        return mPages.get(rawPageIdx);
    }

    /**
     * @return the page's entry of media.json, null for a page the media does not list
     */
    public JSONObject getPageMediaJSON(int rawPageIdx)
    {
        if (rawPageIdx < 0 || rawPageIdx >= mPageJsons.size())
            return null;
        return mPageJsons.get(rawPageIdx);
    }

    Map<String, String> getIconFiles()
    {
        return mIconFiles;
    }

    /**
     * A file name of the media, resolved against the media dir; null for null.
     */
    protected File resolveFile(String name)
    {
        if (name == null || name.length() == 0)
            return null;
        return new File(mMediaDir, name);
    }

    private static String optStr(JSONObject json, String key)
    {
        if (json == null || !json.has(key) || json.isNull(key))
            return null;
        return json.optString(key, null);
    }

    /**
     * One media item on a page. Its rect is given in fractions of the page size.
     */
    public static class PdfMediaItem
    {
        protected PdfMedia mMedia;
        protected JSONObject mJson;
        protected String mType;
        protected int mRawPageIdx;
        protected int mPageNo;
        protected int mIdx;
        protected String mUrl;
        protected float mX, mY, mW, mH;
        protected RectF mLastOnPageRect;

        protected void setup(PdfMedia media, JSONObject json, int rawPageIdx, int pageNo, int idx) throws JSONException
        {
            mMedia = media;
            mJson = json;
            mType = json.optString("type", null);
            mRawPageIdx = rawPageIdx;
            mPageNo = pageNo;
            mIdx = idx;
            mUrl = optStr(json, "url");
            JSONObject rect = json.optJSONObject("rect");
            if (rect != null)
            {
                mX = (float) rect.optDouble("x", 0);
                mY = (float) rect.optDouble("y", 0);
                mW = (float) rect.optDouble("w", 0);
                mH = (float) rect.optDouble("h", 0);
            }
        }

        public String getType()
        {
            return mType;
        }

        public int getRawPageIdx()
        {
            return mRawPageIdx;
        }

        /**
         * Printed page number of the item's page.
         */
        public int getPageNo()
        {
            return mPageNo;
        }

        /**
         * Position of the item in its page's item list.
         */
        public int getIdx()
        {
            return mIdx;
        }

        public JSONObject getItemJsonObject()
        {
            return mJson;
        }

        /**
         * The item's url: absolute, or a file name relative to the media dir; null if none.
         */
        public String getMediaUrl()
        {
            return mUrl;
        }

        /**
         * The item's url for another app: an absolute one as it is, a file of the media dir as a
         * FileProvider uri, which that app may read once the intent grants it.
         */
        protected Uri getUriForOtherApp(Context ctx)
        {
            return mUrl.contains("://") ? Uri.parse(mUrl)
                    : FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", mMedia.resolveFile(mUrl));
        }

        /**
         * The item's rect on a page of the given size; it is also kept as last on-page rect.
         */
        public RectF getOnPageRect(float pageWidth, float pageHeight)
        {
            mLastOnPageRect = new RectF(mX * pageWidth, mY * pageHeight, (mX + mW) * pageWidth, (mY + mH) * pageHeight);
            return mLastOnPageRect;
        }

        public RectF getLastOnPageRect()
        {
            return mLastOnPageRect;
        }

        /**
         * The visible part of an on-page rect within the clip bounds (empty when outside).
         */
        public RectF getOnScreenRect(RectF onPageRect, Rect clipBounds)
        {
            RectF r = new RectF(onPageRect);
            if (clipBounds != null && !r.intersect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom))
                r.setEmpty();
            return r;
        }
    }

    /**
     * An article with its texts in the "content" object (title, subtitle, topline, teaser, body,
     * resort, image, images, ...).
     */
    public static class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider
    {
        protected JSONObject mContent = new JSONObject();

        @Override
        protected void setup(PdfMedia media, JSONObject json, int rawPageIdx, int pageNo, int idx) throws JSONException
        {
            super.setup(media, json, rawPageIdx, pageNo, idx);
            Object c = json.opt("content");
            if (c instanceof JSONObject)
                mContent = (JSONObject) c;
            else if (c instanceof String && ((String) c).length() > 0)
                mContent = new JSONObject((String) c);
        }

        public JSONObject getContent()
        {
            return mContent;
        }

        /**
         * A content value as text (arrays and objects as JSON), null when absent.
         */
        @Override
        public String getContent(String key)
        {
            return optStr(mContent, key);
        }

        /**
         * The article id ("articleId" of the item, else of the content), null if none.
         */
        public String getArticleStringId()
        {
            String id = optStr(mJson, "articleId");
            return id != null ? id : optStr(mContent, "articleId");
        }

        /**
         * Id of the issue the article belongs to, -1 when not given.
         */
        public int getDocumentId()
        {
            return mJson.optInt("documentId", mJson.optInt("document_id", -1));
        }

        @Override
        public Object getUniqueKey()
        {
            return mRawPageIdx + "_" + mIdx + "_" + getArticleStringId();
        }

        public String getTitle()
        {
            return optStr(mJson, "title");
        }

        public String getFullTitle()
        {
            return optStr(mJson, "fullTitle");
        }

        public String getResort()
        {
            return optStr(mJson, "resort");
        }

        public String getRessort()
        {
            return optStr(mJson, "ressort");
        }

        public String getMainRessort()
        {
            return optStr(mJson, "mainRessort");
        }
    }

    /**
     * An article given as an HTML page (url).
     */
    public static class PdfArticleHtml extends PdfMediaItem
    {
    }

    /**
     * A blacked-out area of the page.
     */
    public static class PdfBlackBox extends PdfMediaItem
    {
    }

    /**
     * A series of photos ("images": [{"src", "desc", "title"}]), shown full screen on a tap.
     */
    public static class PdfGallery extends PdfMediaItem
    {
        protected File[] mPhotoFiles = new File[0];
        protected String[] mDescriptions = new String[0];
        protected String[] mTitles = new String[0];

        @Override
        protected void setup(PdfMedia media, JSONObject json, int rawPageIdx, int pageNo, int idx) throws JSONException
        {
            super.setup(media, json, rawPageIdx, pageNo, idx);
            JSONArray images = json.optJSONArray("images");
            if (images == null)
                return;
            mPhotoFiles = new File[images.length()];
            mDescriptions = new String[images.length()];
            mTitles = new String[images.length()];
            for (int i = 0; i < images.length(); i++)
            {
                JSONObject img = images.getJSONObject(i);
                mPhotoFiles[i] = media.resolveFile(optStr(img, "src"));
                mDescriptions[i] = optStr(img, "desc");
                mTitles[i] = optStr(img, "title");
            }
        }

        public File[] getPhotoFiles()
        {
            return mPhotoFiles;
        }

        public String[] getDescriptions()
        {
            return mDescriptions;
        }

        public String[] getTitles()
        {
            return mTitles;
        }
    }

    /**
     * A gallery that runs inside its rect on the page.
     */
    public static class PdfGalleryEmbedded extends PdfGallery
    {
    }

    /**
     * A single photo ("src"), shown full screen on a tap.
     */
    public static class PdfPhoto extends PdfMediaItem
    {
        protected File mPhotoFile;

        @Override
        protected void setup(PdfMedia media, JSONObject json, int rawPageIdx, int pageNo, int idx) throws JSONException
        {
            super.setup(media, json, rawPageIdx, pageNo, idx);
            mPhotoFile = media.resolveFile(optStr(json, "src"));
        }

        public File getPhotoFile()
        {
            return mPhotoFile;
        }
    }

    /**
     * A video (url: remote, or a file of the media dir) played by a video app.
     */
    public static class PdfVideo extends PdfMediaItem
    {
        /**
         * Lets the user pick a video player for the video.
         *
         * @return false when there is no url or no app can play it
         */
        public boolean launchVideo(PdfReaderActivity act, CharSequence chooserTitle)
        {
            if (mUrl == null || mUrl.length() == 0)
                return false;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUriForOtherApp(act), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                act.startActivity(Intent.createChooser(intent, chooserTitle));
                return true;
            }
            catch (ActivityNotFoundException e)
            {
                return false;
            }
        }
    }

    /**
     * A video on an external player page ("videoUrl", else url).
     */
    public static class PdfVideoBrightcove extends PdfMediaItem
    {
        public String getVideoUrl()
        {
            String url = optStr(mJson, "videoUrl");
            return url != null ? url : mUrl;
        }
    }

    /**
     * An HTML5 box (url of its index file).
     */
    public static class PdfHtml5 extends PdfMediaItem
    {
    }

    /**
     * A link that is opened in the browser.
     */
    public static class PdfViewable extends PdfMediaItem
    {
        /**
         * @return false when the item has no url
         */
        public boolean view(PdfReaderActivity act)
        {
            if (mUrl == null || mUrl.length() == 0)
                return false;
            act.openUrlInBrowser(getUriForOtherApp(act).toString());
            return true;
        }
    }

    /**
     * A jump to another page ("gotoPage": logical page index).
     */
    public static class PdfPage extends PdfMediaItem
    {
        public int getGotoPageLogicalIdx()
        {
            return mJson.optInt("gotoPage", 0);
        }
    }
}
