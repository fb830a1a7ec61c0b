/*
 * Represents one audio track read from a JSON record and ties it to a PDF document and its article
 * ids. All three constructors read the same id, url, duration and text fields. They differ in how
 * they find the document and the display text: the first looks the document up in app state or the
 * archive and decodes text from its PDF media, the second asks a given resolver, and the third
 * takes the document directly. getGuid fixes the item's identity, which equalsContent, getItemId
 * and resolver matching build on. toShortJSONObject writes the keys the first two constructors
 * read back.
 */
package com.obnomex.audio.content;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PAudioItem implements PlayableItem {

	/**
	 * -1 means no id was given; getItemId then derives a number from the guid, and
	 * toShortJSONObject leaves the id key out.
	 */
	private int mItemId = -1;
	/**
	 * Stays null when the JSON has no uuid, so getGuid can fall through to an MD5 of the url.
	 */
	private String mGuid;
	private String mUrl;
	private Uri mUri;
	private long mDuration;

	private int mPdfDocumentId;
	private String mPdfDocumentName;
	private Date mPdfDocumentReleaseDate;
	private PdfDocument mPdfDocument;

	/**
	 * Ordered article ids; the first non-empty one becomes the guid, and each is tried in turn
	 * against a content resolver.
	 */
	private List<String> mArticleIds;
	
	// content variables
	protected String mTitle;
	protected String mSubtitle;
	protected String mTeaser;
	protected String mRessort;
	protected String mArtworkUrl;
	
	
	
	public P4PAudioItem(@NonNull JSONObject json) {
		mItemId = json.optInt("id", -1);
		mGuid = json.optString("uuid", null);
		
		// optString without a default gives an empty string when url is absent, so mUri is never
		// parsed from null.
		mUrl = json.optString("url");
		mUri = Uri.parse(mUrl);
		
		mPdfDocument = null;
		
		// Two key names are accepted for the document id; -1 means neither is present.
		mPdfDocumentId = json.optInt("docId", -1);
		if(mPdfDocumentId == -1)
			mPdfDocumentId = json.optInt("documentId", -1);
		mPdfDocumentName = json.optString("docName");
		
		// A docDate of 0 and an absent key both leave the release date null.
		long docReleaseDateMillis = json.optLong("docDate", 0);
		mPdfDocumentReleaseDate = docReleaseDateMillis != 0 ? new Date(docReleaseDateMillis) : null;
		
		mArticleIds = new ArrayList<String>();
		JSONArray artIds = json.optJSONArray("articleIds");
		if(artIds != null && artIds.length() > 0){
			for(int i=0; i < artIds.length(); i++){
				// Ids are kept in list order; empty strings are stored here, but getGuid skips
				// them.
				String id = artIds.optString(i);
				if(id != null) mArticleIds.add(id);
			}
		}
		
		
		// content variables
		mTitle = json.optString("title");
		mSubtitle = json.optString("subtitle");
		mTeaser = json.optString("teaser");
		mRessort = json.optString("ressort");
		
		mArtworkUrl = json.optString("artworkUrl");
		mDuration = json.optLong("duration", 0);

		
		// try to link with document
		if(mTitle == null || mTitle.length() == 0){
			// try load ...
			if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null)
				mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(mPdfDocumentId);
			
			// Runs only when the JSON title is empty; a missing title key also yields an empty
			// string and triggers the lookup. The archive is asked only when app state has no
			// document with this id.
			if(mPdfDocument == null && App.get().archive() != null)
				mPdfDocument = App.get().archive().getDocument(mPdfDocumentId);
			
			// PdfMediaManager is initialised on demand with the download base directory before
			// media is requested.
			if(mPdfDocument != null){
				// try open Pdf Media ...
				if(PdfMediaManager.get() == null)
					PdfMediaManager.init(ZipDlManager.get().getBaseDir());
				
				PdfMedia media = PdfMediaManager.get().getMedia(mPdfDocument);
				// The resolver's guid is "pdf_" plus the document id. getGuid already sees the
				// article ids read above, so it matches the first non-empty article id, else the
				// uuid, else the url's MD5.
				if(media != null){
					// try decode ...
					P4PAudioItemContentResolver resol = new P4PAudioItemContentResolver(media, mPdfDocument.getId());
					loadContent(resol, getGuid());
				}	
			}
		
		}
	}
	
	/**
	 * Reads the same fields as the JSON-only constructor but never touches app state; text comes
	 * only from the given resolver, and only when the title is empty.
	 */
	public P4PAudioItem(@NonNull JSONObject json, @Nullable P4PAudioItemContentResolver contentResolver) {
		mItemId = json.optInt("id", -1);
		mGuid = json.optString("uuid", null);
		
		mUrl = json.optString("url");
		mUri = Uri.parse(mUrl);
		
		mPdfDocument = null;
		
		mPdfDocumentId = json.optInt("docId", -1);
		if(mPdfDocumentId == -1)
			mPdfDocumentId = json.optInt("documentId", -1);

		mPdfDocumentName = json.optString("docName");
		
		long docReleaseDateMillis = json.optLong("docDate", 0);
		mPdfDocumentReleaseDate = 
				docReleaseDateMillis != 0 ? new Date(docReleaseDateMillis) : null;
			
		
		// content variables
		mTitle = json.optString("title");
		mSubtitle = json.optString("subtitle");
		mTeaser = json.optString("teaser");
		mRessort = json.optString("ressort");
		
		mArtworkUrl = json.optString("artworkUrl");
		mDuration = json.optLong("duration", 0);

		
		// decode content ..
		mArticleIds = new ArrayList<String>();
		// Becomes true on the first match, so later article ids are still collected but no longer
		// overwrite the text.
		boolean contentDecoded = mTitle != null && mTitle.length() != 0;
		JSONArray artIds = json.optJSONArray("articleIds");
		if(artIds != null && artIds.length() > 0){
			for(int i=0; i < artIds.length(); i++){
				String id = artIds.optString(i);
				if(id == null)
					continue;
				
				mArticleIds.add(id);
				
				if(contentDecoded == false && contentResolver != null)
					contentDecoded = loadContent(contentResolver, id);
			}
		}		
		

	}

	/**
	 * The supplied document's id, name and full release date replace the docId, docName and
	 * docDate keys.
	 */
	public P4PAudioItem(@NonNull JSONObject json,
						@NonNull PdfDocument document,
						@Nullable P4PAudioItemContentResolver contentResolver) {
		mItemId = json.optInt("id", -1);
		mGuid = json.optString("uuid", null);

		mUrl = json.optString("url");
		mUri = Uri.parse(mUrl);

		mPdfDocument = document;
		mPdfDocumentId = mPdfDocument.getId();
		mPdfDocumentName = mPdfDocument.getName();

        mPdfDocumentReleaseDate = mPdfDocument.getReleaseDateFull();

        // content variables
		mTitle = json.optString("title");
		mSubtitle = json.optString("subtitle");
		mTeaser = json.optString("teaser");
		mRessort = json.optString("ressort");

		mArtworkUrl = json.optString("artworkUrl");
		mDuration = json.optLong("duration", 0);


		// decode content ..
		mArticleIds = new ArrayList<String>();
		boolean contentDecoded = mTitle != null && mTitle.length() != 0;

        // create entries from identityCollection ...
        JSONArray ids = json.optJSONArray("identityCollection");
        // identityCollection takes precedence: when it is present, articleIds and articleId are
        // ignored, even if the collection holds no usable entries.
        if(ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                JSONObject item = ids.optJSONObject(i);
                if (item != null) {
                    String articleId = item.optString("articleId", null);
                    // Entries without a non-empty articleId are skipped entirely.
                    if(articleId != null && articleId.length() > 0) {
                        mArticleIds.add(articleId);

                        if (contentDecoded == false && contentResolver != null)
                            contentDecoded = loadContent(contentResolver, articleId);
                    }
                }
            }

        } else {
            JSONArray artIds = json.optJSONArray("articleIds");
            if (artIds != null && artIds.length() > 0) {
                for (int i = 0; i < artIds.length(); i++) {
                    String id = artIds.optString(i);
                    if (id == null)
                        continue;

                    mArticleIds.add(id);

                    if (contentDecoded == false && contentResolver != null)
                        contentDecoded = loadContent(contentResolver, id);
                }
            } else {
                // fall back to a single articleId
                String articleId = json.optString("articleId", null);
                // Reached only when articleIds is absent or empty; an empty-string articleId is
                // still added.
                if (articleId != null) {
                    mArticleIds.add(articleId);

                    if (contentDecoded == false && contentResolver != null)
                        contentDecoded = loadContent(contentResolver, articleId);
                }
            }
        }
	}


	@Override
	public boolean equalsContent(PlayableItem item) {
		// Compares guids ignoring case, so two items that share a first article id count as the
		// same content even if their urls differ.
		if( item instanceof P4PAudioItem ){
			return ((P4PAudioItem)item).getGuid().equalsIgnoreCase(getGuid());
		}
		return false;
	}

	@Override
	public String getArtworkUrl() {
		return mArtworkUrl;
	}

	@Override
	public long getContentSize() {
		return -1;
	}

	@Override
	public Uri getContentUrl() {
		return mUri;
	}

	@Override
	public Uri getDownloadedUrl() {
		return null;
	}

	@Override
	public String getFilename() {
		return mUri.getLastPathSegment();
	}

	@Override
	public String getGuid() {

		// Identity order is first non-empty article id, then uuid, then MD5 of the url; for
		// example, ids ["", "a7"] give "a7".
		for(String id: mArticleIds){
			if(id.length() > 0)
				return id;
		}

		if(mGuid != null)
			return mGuid;

		return Settings.calculateMD5(mUrl);
	}

	@Override
	public int getItemId() {
		// Without a JSON id, the result is the guid's String hashCode, which stays the same for
		// the same guid.
		if(mItemId != -1)
			return mItemId;

		if(getGuid() != null)
			return getGuid().hashCode();

		return -1;
	}

	@Override
	public long getLength() {
		return mDuration;
	}

	@Override
	public Object getParent() {
		return mPdfDocument;
	}

	@Override
	public int getParentId() {
		return mPdfDocumentId;
	}

	@Override
	public CharSequence getParentName() {
		return mPdfDocumentName;
	}

	@Override
	public Date getReleaseDate() {
		return mPdfDocumentReleaseDate;
	}

	@Override
	public CharSequence getRessort() {
		return mRessort;
	}
	
	@Override
	public CharSequence getSubtitle() {
		// Trimming is stored back, so later calls and toJSONObject see the trimmed value.
		if(mSubtitle != null)
			mSubtitle = mSubtitle.trim();
		
		return mSubtitle;
	}

	@Override
	public CharSequence getTeaser() {
		return mTeaser;
	}

	@Override
	public CharSequence getTitle() {
		// Trimming is stored back into mTitle, so serialisation also writes the trimmed title.
		if(mTitle != null)
			mTitle = mTitle.trim();

		return mTitle;
	}

	@Override
	public boolean hasAccess() {
		// Without a document or a subscription object, access is denied.
		if(mPdfDocument != null && App.get().abo() != null)
			return App.get().abo().hasDocAccess(mPdfDocument);
		return false;
	}

	public boolean hasArticleId(String guid){
		if(guid == null)
			return false;

		// Compares ignoring case, against the uuid first and then each article id.
		if(guid.equalsIgnoreCase(mGuid))
			return true;

		for(String id: mArticleIds){
			if(id.equalsIgnoreCase(guid))
				return true;
		}

		return false;
	}

	@Override
	public boolean isDownloaded() {
		return false;
	}

	@Override
	public boolean isDownloading() {
		return false;
	}

	@Override
	public boolean isUpdated() {
		return false;
	}

	/**
	 * Copies the first entry whose id equals id ignoring case into title, subtitle, teaser,
	 * ressort and artwork; duration, url and ids stay untouched. Returns false and changes nothing
	 * when no entry matches.
	 */
	public boolean loadContent(@NonNull P4PAudioItemContentResolver decoder, String id){
		for(P4PAudioItemContentResolver.P4PAudioItemContent content: decoder.getItems()){
			if(content.getId().equalsIgnoreCase(id)) {
				mTitle = content.getTitle();
				mSubtitle = content.getSubtitle();
				mTeaser = content.getTeaser();
				mRessort = content.getRessort();

				mArtworkUrl = content.getArtworkUrl();
				return true;
			}
		}

		return false;
	}


	@Override
	public JSONObject toJSONObject() throws JSONException {

        // Adds the display text on top of the short form; null fields are left out rather than
        // written as JSON null.
        JSONObject json = toShortJSONObject();

        // Only put into json if exist:
        if (mTitle != null)
            json.put("title", mTitle);
        if (mSubtitle != null)
            json.put("subtitle", mSubtitle);
        if (mTeaser != null)
            json.put("teaser", mTeaser);
        if (mRessort != null)
            json.put("ressort", mRessort);
        if (mArtworkUrl != null)
            json.put("artworkUrl", mArtworkUrl);

        return json;
	}

	public JSONObject toShortJSONObject() throws JSONException {
		JSONObject json = new JSONObject();

		// Only put into json if exist:
		if(mItemId != -1) 	json.put("id", mItemId);
		if(mGuid != null) 	json.put("uuid", mGuid);

		json.put("url", mUrl);
		// docId is always written, -1 included.
		json.put("docId", mPdfDocumentId);

		if(mPdfDocumentName != null) 		json.put("docName", mPdfDocumentName);
		if(mPdfDocumentReleaseDate != null) {
            json.put("docDate", mPdfDocumentReleaseDate.getTime());
        }

		json.put("duration", mDuration);

		// Ids go out under articleIds, the key the first two constructors read; an empty list
		// leaves the key out.
		JSONArray artIds = new JSONArray();
		for(String id: mArticleIds){
			artIds.put(id);

		}
		if(artIds.length() > 0)
			json.put("articleIds", artIds);

		return json;
	}


}
