/*
 * Turns reader interactions with PDF media items into P4PLifeTracker events. The activity is held
 * weakly, so each use of it checks for null. Subclasses supply ids, ressort, title, issue type and
 * the gesture event, while trackRichMedia builds the "rich_media" event from those getters.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.NonNull;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class PdfMediaGestureTracker {
    protected WeakReference<PdfReaderActivity> mActivity;

    public PdfMediaGestureTracker(@NonNull PdfReaderActivity activity) {
        mActivity = new WeakReference<PdfReaderActivity>(activity);
    }

    public abstract int getArticleDocId(PdfMedia.PdfMediaItem item);//get Issue Id here
    public abstract String getArticleId(PdfMedia.PdfArticleJson item);//get Article Id here
    public abstract String getArticleRessort(PdfMedia.PdfArticleJson item);
    public abstract String getArticleTitle(PdfMedia.PdfArticleJson item);
    public abstract int isLocal(PdfMedia.PdfArticleJson item);
    public abstract int issueType(PdfMedia.PdfMediaItem item);

    public abstract boolean trackGesture(PdfMedia.PdfMediaItem item, String gestureType);

    /**
     * Sends nothing and returns false unless the item is a PdfViewable or PdfVideo with a type and
     * a non-empty media URL; true means the event was sent.
     */
    public boolean trackRichMedia(PdfMedia.PdfMediaItem item, boolean locked){
        if(item==null)return false;
        if(!(item instanceof PdfMedia.PdfViewable) && !(item instanceof PdfMedia.PdfVideo))return false;
        String type = item.getType();
        if(type==null)return false;
        String url = item.getMediaUrl();
        if(url==null || url.length()==0)return false;
        int pageNr = item.getPageNo();

        int rmId = -1;
        // rmId stays -1 when the item has no JSON object or the key is absent.
        if(item.getItemJsonObject()!=null)rmId=item.getItemJsonObject().optInt("rmId",-1);

        int docId = getArticleDocId(item);
        String ressort = "";
        if(mActivity.get()!=null) {
            // The ressort comes from the first article JSON item on the same raw page that yields
            // a non-empty ressort; with no such item, or a cleared activity, it ends up "".
            List<PdfMedia.PdfMediaItem> mediaItems = mActivity.get().getPdfMediaForPage(item.getRawPageIdx());
            if(mediaItems!=null) {
                for (PdfMedia.PdfMediaItem mItem : mediaItems) {
                    if (mItem instanceof PdfMedia.PdfArticleJson) {
                        ressort = getArticleRessort((PdfMedia.PdfArticleJson) mItem);
                        if (ressort != null && ressort.length()>0)break;
                    }
                }
            }
        }
        if(ressort==null)ressort="";

        // The value after the seconds timestamp is 0 for a locked item and 1 otherwise.
        P4PLifeTracker.get().trackEvent("rich_media", type, docId, ressort.toUpperCase(), pageNr,
                System.currentTimeMillis()/1000, locked? 0: 1, issueType(item), url, rmId);

        return true;
    }
}
