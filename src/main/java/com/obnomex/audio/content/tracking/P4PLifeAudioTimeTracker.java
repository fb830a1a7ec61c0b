/*
 * Sends each start and stop of listening to the P4PLife analytics tracker as "start_tts" and
 * "stop_tts" events. Each event is filled from the base class getters plus the id and type of the
 * item's parent PdfDocument.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.model.PdfDocument;

public class P4PLifeAudioTimeTracker extends AudioTimeTracker {

    private static final boolean DBG = false;
    private static final String DBG_TAG = "P4PLifeAudioTracker";

    public P4PLifeAudioTimeTracker(BaseMediaBrowserService mediaBrowserService) {
        super(mediaBrowserService);
    }

    @Override
    protected int getParentType(PlayableItem item) {
        Object parent = item != null ? item.getParent() : null;
        PdfDocument pdfDocument = parent instanceof PdfDocument ? (PdfDocument) parent : null;
        // The type is 0 for a PDF and 1 for HTML; it is -1 when the parent is not a PdfDocument or
        // is neither type.
        if (pdfDocument != null) {
            if (pdfDocument.isTypePdf()) {
                return 0;
            } else if (pdfDocument.isTypeHtml()) {
                return 1;
            }
        }

        return -1;
    }

    @Override
    public int getParentId(PlayableItem item) {
        Object parent = item != null ? item.getParent() : null;
        PdfDocument pdfDocument = parent instanceof PdfDocument ? (PdfDocument) parent : null;
        if (pdfDocument != null) {
            return pdfDocument.getId();
        }

        // -1 marks an item without a PdfDocument parent.
        return -1;
    }

    @Override
    protected void onStartListening(final PlayableItem item, long offset, final int userAction) {
        if (item == null) {
            return;
        }

        // The event is dropped without notice when the item is null or the tracker singleton is
        // not available.
        if (P4PLifeTracker.get() != null) {
            // After the duration comes the start offset in seconds, followed by one of the
            // START_REASON constants.
            P4PLifeTracker.get().trackEvent(
                    "start_tts",
                    getItemId(item),
                    getParentId(item),
                    getParentType(item),
                    getTitle(item),
                    getRessort(item),
                    isDownloaded(item),
                    getDuration(item),
                    offset,
                    userAction
            );
        }
    }

    @Override
    protected void onStopListening(final PlayableItem item, long totalTrackedTime, final int userAction) {
        if (item == null) {
            return;
        }

        if (P4PLifeTracker.get() != null) {
            // In the same slot as the start offset this event carries the total listened seconds,
            // followed by an END_REASON constant.
            P4PLifeTracker.get().trackEvent(
                    "stop_tts",
                    getItemId(item),
                    getParentId(item),
                    getParentType(item),
                    getTitle(item),
                    getRessort(item),
                    isDownloaded(item),
                    getDuration(item),
                    totalTrackedTime,
                    userAction
            );
        }
    }
}
