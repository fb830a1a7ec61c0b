/*
 * Holds an ordered list of article text entries under one guid and serves them to
 * P4PAudioItem.loadContent and to sorting. Entries come from a PDF's media (one per article JSON
 * item, in page order), from a given list, or from a Parcel. Equality and hashing use only the
 * guid. sort orders audio items by the position of their matching entry.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.annotation.NonNull;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class P4PAudioItemContentResolver implements Parcelable {
	

	/**
	 * The order of this list sets the order that sort produces.
	 */
	private List<P4PAudioItemContent> mItems = new ArrayList<P4PAudioItemContent>();
	private String mGuid = null;

	/**
	 * Reads the count, then the entries, then the guid, in writeToParcel order.
	 */
	private P4PAudioItemContentResolver(Parcel parcel) {
		this.mItems.clear();
		// The count must equal the size written by writeToParcel, or every later read shifts.
		int cnt = parcel.readInt();
		for(int i=0;i < cnt;i++){
			mItems.add(new P4PAudioItemContent(parcel));
		}
		mGuid = parcel.readString();
	}
	
	public P4PAudioItemContentResolver(@NonNull PdfMedia media, int pdfDocId) {
		// For example, document 42 gives guid "pdf_42", so resolvers built for the same document
		// compare equal.
		mGuid = "pdf_"+pdfDocId;
		
		// Pages are walked from 0 upward and only article JSON items are kept, so entries follow
		// page order, then item order within a page.
		for(int i=0;i<media.getPagesCount();i++){
			List<PdfMedia.PdfMediaItem> items = media.getMediaForPage(i);
			if(items == null || items.size() <= 0)
				continue;

			for(PdfMedia.PdfMediaItem item: items){
				if(item instanceof PdfMedia.PdfArticleJson){
					PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson)item;
					P4PAudioItemContent content = new P4PAudioItemContent(article, media);
					mItems.add(content);
				}
			}
		}
	}
	
	public P4PAudioItemContentResolver(@NonNull List<P4PAudioItemContent> src, String guid) {
		mGuid = guid;
		// Entries are added to this resolver's own list, so later adds or removes on src do not
		// affect it.
		this.mItems.addAll(src);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Returns the position of the first entry whose id the item holds as its uuid or as an article
	 * id, or -1 if none matches.
	 */
	private int indexOfItem(P4PAudioItem item){
		for(P4PAudioItemContent content: mItems){
			if( item.hasArticleId(content.getId()) ) {
				return this.mItems.indexOf(content);
			}
		}
		
		return -1;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;
	    
	    P4PAudioItemContentResolver that = (P4PAudioItemContentResolver) o;
	    // Only the guid is compared; two resolvers with different entries but equal guids count as
	    // equal.
	    return mGuid.equals(that.mGuid);
	}

	public String getGuid() {
		return mGuid;
	}

	public List<P4PAudioItemContent> getItems() {
		return mItems;
	}

	
	@Override
	public int hashCode() {
		return mGuid.hashCode();
	}

	/**
	 * Removes items from src that match no entry, then sorts the rest by matched position,
	 * ascending. For example, an item matching index 3 compared with one matching index 1 gives 2,
	 * so the second item comes first.
	 */
	public void sort(List<P4PAudioItem> src){
		// drop items without matching content before sorting
		List<P4PAudioItem> missing = new ArrayList<>();
		for(P4PAudioItem item: src){
			if(indexOfItem(item) == -1)
				missing.add(item);
		}

		if(missing.size() > 0){
			src.removeAll(missing);
		}

		final P4PAudioItemContentResolver resolver = this;
		Collections.sort(src, new Comparator<P4PAudioItem>() {
			@Override
			public int compare(P4PAudioItem lhs, P4PAudioItem rhs) {
				int idx0 = indexOfItemIn(resolver, lhs);
				int idx1 = indexOfItemIn(resolver, rhs);

				// Both indices are non-negative after the removal above, so the subtraction gives
				// the right sign.
				return idx0-idx1;
			}
		});
	}

	static int indexOfItemIn(P4PAudioItemContentResolver owner, P4PAudioItem item){

		return owner.indexOfItem(item);

	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the count, each entry's six strings and then the guid; the Parcel constructor
		// reads them in exactly this order.
		dest.writeInt(mItems.size());
		for(P4PAudioItemContent item: mItems)
			item.writeToParcel(dest);
		dest.writeString(mGuid);
	}
	
	public static final Parcelable.Creator<P4PAudioItemContentResolver> CREATOR = new Parcelable.Creator<P4PAudioItemContentResolver>() {
        public P4PAudioItemContentResolver createFromParcel(Parcel in) {
            return new P4PAudioItemContentResolver(in);
        }

        public P4PAudioItemContentResolver[] newArray(int size) {
            return new P4PAudioItemContentResolver[size];
        }
    };
    
	public static class P4PAudioItemContent {
		private String itemId;
		private String title;
		private String subtitle;
		private String teaser;
		private String ressort;
		private String artworkUrl;
		
		/**
		 * The read order must mirror the entry's writeToParcel below.
		 */
		private P4PAudioItemContent(Parcel parcel) {
			this.itemId = parcel.readString();
			this.title = parcel.readString();
			this.subtitle = parcel.readString();
			this.teaser = parcel.readString();
			this.ressort = parcel.readString();
			this.artworkUrl = parcel.readString();
		}
		
		public P4PAudioItemContent(@NonNull String itemId, String title, String subtitle, String teaser, String ressort, String artworkUrl) {
			this.itemId = itemId;
			this.title = title;
			this.subtitle = subtitle;
			this.teaser = teaser;
			this.ressort = ressort;
			this.artworkUrl = artworkUrl;
		}
		
		public P4PAudioItemContent(@NonNull PdfMedia.PdfArticleJson json, @NonNull PdfMedia mediaRef) {
			super();
			
			itemId = json.getArticleStringId();
			
			// Each text field is stripped of HTML via Html.fromHtml and trimmed; absent or empty
			// parts leave the field null.
			String cnt = json.getContent("title");
			if(cnt != null && cnt.length() > 0)
				this.title = Html.fromHtml(cnt).toString().trim();
			
			cnt = json.getContent("subtitle");
			if(cnt != null && cnt.length() > 0)
				this.subtitle = Html.fromHtml(cnt).toString().trim();
			
			// in case subtitle is empty, use topline
			if(this.subtitle == null || subtitle.length() == 0){
				cnt = json.getContent("topline");
				if(cnt != null && cnt.length() > 0)
					this.subtitle = Html.fromHtml(cnt).toString().trim();
			}
			
			cnt = json.getContent("teaser");
			if(cnt != null && cnt.length() > 0)
				this.teaser = Html.fromHtml(cnt).toString().trim();
			
			// in case teaser is empty, use body
			if(this.teaser == null || teaser.length() == 0){
				cnt = json.getContent("body");
				if(cnt != null && cnt.length() > 0)
					this.teaser = Html.fromHtml(cnt).toString().trim();
			}
			
			// The "resort" key is stored raw, without HTML stripping or trimming.
			ressort = json.getContent("resort");
			
			// The image name is resolved inside the media directory and kept as an absolute path
			// only if that file exists; otherwise artworkUrl stays null.
			cnt = json.getContent("image");
			if(cnt != null){
				File dir = mediaRef.getMediaDir();
				File file = new File(dir, cnt);
				if(file.exists())
					this.artworkUrl = file.getAbsolutePath();
			}
		}
		
		public String getArtworkUrl() {
			return artworkUrl;
		}
		
		public String getId(){
			return itemId;
		}

		public String getRessort() {
			return ressort;
		}
		
		public String getSubtitle() {
			return subtitle;
		}
		
		public String getTeaser() {
			return teaser;
		}
		
		public String getTitle() {
			return title;
		}
		
		/**
		 * Writes the six strings in the order the Parcel constructor reads them.
		 */
		public void writeToParcel(Parcel dest) {
			dest.writeString(itemId);
			dest.writeString(title);
			dest.writeString(subtitle);
			dest.writeString(teaser);
			dest.writeString(ressort);
			dest.writeString(artworkUrl);
		}
	}



}
