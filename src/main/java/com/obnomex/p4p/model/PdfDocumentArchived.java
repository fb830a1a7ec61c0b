/*
 * Merges a freshly loaded document with its archived copy into one record and flags which parts
 * changed: the PDF, the media and the media JSON. The two-argument constructor first picks a base
 * copy by comparing PDF update times. It then overlays the newer media JSON timestamp, and the
 * newer media timestamp together with its size. The update flags are set only by that constructor
 * and stay set until markUpdateDone clears them. The one-argument constructor copies a document
 * through copyFrom and sets no flag.
 */
package com.obnomex.p4p.model;

import java.util.Calendar;
import java.util.Date;

/**
 * Documents archived during last list(!) load are flagged as updated/changed
 */
public class PdfDocumentArchived extends PdfDocument
{
    /**
     * mUpdated is set together with each of the three part flags, so it is true whenever any part
     * differs between loaded and archived.
     */
    protected boolean mPdfUpdated = false;
    protected boolean mMediaUpdated = false;
    protected boolean mMediaJsonUpdated = false;
    protected boolean mUpdated = false;

    public PdfDocumentArchived(PdfDocument doc)
    {
        // Clone
        copyFrom(doc);
    }

    public PdfDocumentArchived(PdfDocument loaded, PdfDocument archived)
    {
        // Pdf
        {
            // A positive diff means the loaded PDF is newer. For example, loaded 2000 ms and
            // archived 1000 ms give 1000, so the loaded copy becomes the base and both flags are
            // set.
            long diff = loaded.mPdfUpdate.getTime() - archived.mPdfUpdate.getTime();

            if (diff != 0)
            {
                mUpdated = true;
                mPdfUpdated = true;

                // Zero is already excluded, so this branch only takes the archived copy when it is
                // strictly newer.
                if (diff <= 0)
                    copyFrom(archived);
                else
                    copyFrom(loaded);
            }
            else
            {
                // With equal PDF timestamps nothing is flagged, but the loaded copy is preferred
                // unless it lacks the full release date string.
                if (loaded.mReleaseDateFullStr == null)
                    copyFrom(archived);
                else
                    copyFrom(loaded);
            }
        }

        // Media json
        {
            // Only the media JSON timestamp is taken from the newer side; every other field stays
            // as copied into the base above.
            long diff = loaded.mMediaJsonUpdate.getTime() - archived.mMediaJsonUpdate.getTime();

            if (diff != 0)
            {
                mUpdated = true;
                mMediaJsonUpdated = true;
                mMediaJsonUpdate = (diff > 0) ? loaded.mMediaJsonUpdate : archived.mMediaJsonUpdate;
            }
        }

        // Media
        {
            // The media timestamp and media size always come from the same side, so they never mix
            // values from loaded and archived.
            long diff = loaded.mMediaUpdate.getTime() - archived.mMediaUpdate.getTime();

            if (diff != 0)
            {
                mUpdated = true;
                mMediaUpdated = true;

                if (diff > 0)
                {
                    mMediaUpdate = loaded.mMediaUpdate;
                    mMediaSize = loaded.mMediaSize;
                }
                else
                {
                    mMediaUpdate = archived.mMediaUpdate;
                    mMediaSize = archived.mMediaSize;
                }
            }
        }
    }

    @Override
    public PdfDocumentArchived cloneWithDate(String time)
    {
        // The string is stored even if parsing fails, because the catch swallows any error and
        // leaves the date, year and month as copied from this document.
        PdfDocumentArchived clone = new PdfDocumentArchived(this);
        clone.mReleaseDateFullStr = time;
        try
        {
            final Date releaseDateFull = rsdf.parse(time);
            clone.mReleaseDateFull = releaseDateFull;
            final Calendar cal = Calendar.getInstance();
            cal.setTime(releaseDateFull);
            clone.mYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January is stored as 0.
            clone.mMonth = cal.get(Calendar.MONTH);
        }
        catch(Throwable ex) {}
        return clone;
    }

    public boolean isMediaJsonUpdated()
    {
        return mMediaJsonUpdated;
    }

    public boolean isMediaUpdated()
    {
        return mMediaUpdated;
    }

    public boolean isPdfUpdated()
    {
        return mPdfUpdated;
    }

    public boolean isUpdated()
    {
        return mUpdated;
    }

    /**
     * Clears every flag at once, so a later isUpdated check reports false until a new merge sets
     * the flags again.
     */
    public void markUpdateDone()
    {
        mUpdated = false;
        mPdfUpdated = false;
        mMediaUpdated = false;
        mMediaJsonUpdated = false;
    }
}
