/*
 * Picks the first PDF document in the selected region's group as the auto-download target and
 * fetches its cover thumbnails in preRunAction. In runAction it starts the preview zip download
 * for that target unless the zip is already READY. preRunAction stores the target in a field that
 * runAction reads, so preRunAction must run first; if it has not run, or found no target,
 * runAction returns null. Thumbnail callbacks do nothing beyond accepting each thumbnail, and no
 * notifications are built.
 */
package com.obnomex.munchenmerkur;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.List;

public class MMAutoDownloadAction extends AutoDownloadService.Action implements ThumbListener {

    PdfDocument targetDocument;

    public MMAutoDownloadAction(boolean auto) {
        super("RHPAutoDownloadAction", auto);


    }

    /**
     * Returns null when no region group is selected or when that group holds no PDF documents.
     * Otherwise returns the first entry of the PDF-only list, in the order the group supplies its
     * documents.
     */
    protected PdfDocument loadAutoDownloadTargetDoc() {
        PdfGroup pgDefault = null;
        pgDefault = MMApp.get().getSelectedRegionPdfGroup();
        PdfDocument targetDocument = null;
        if(pgDefault!=null) {
            List<PdfDocument> docs = PdfDocument.pdfDocsOnly(pgDefault.getDocuments());
            if (docs.size() == 0)
                return null;
            targetDocument = docs.get(0);
        }
        return targetDocument;
    }

    @Override
    public void preRunAction(AppState state) {
        targetDocument = loadAutoDownloadTargetDoc();
        if (targetDocument == null)
            return;
        // Requests both cover variants (getCoverUrl with true and with false) at the same cover
        // version, with this action as the listener.
        ThumbsManager.get().getThumb(targetDocument.getCoverUrl(true),targetDocument.getCoverVersion(),this);
        ThumbsManager.get().getThumb(targetDocument.getCoverUrl(false), targetDocument.getCoverVersion(), this);
    }

    @Override
    public boolean thumbAvailable(Thumb thumb) {
        return true;
    }

    @Override
    public void thumbError(Thumb thumb, int code) {
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadProgressNotification() {
        return null;
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success) {
        return null;
    }

    @Override
    public PdfDocument[] runAction(AppState state) {
        if (targetDocument == null)
            return null;
        ZipDir zipDir = App.get().getPreviewZipDirForDoc(targetDocument);
        // A zip already in READY status is not fetched again. The download is only started, not
        // awaited, and the target is returned in either case.
        if(zipDir.getStatus()!=ZipDir.READY){
            zipDir.download(false).startDownload();
        }

        return new PdfDocument[]{targetDocument};
    }
}
