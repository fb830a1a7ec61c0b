package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives access to the media of downloaded issues (each in its own directory, named by the
 * document id, below the base directory) and to the media icons.
 */
public class PdfMediaManager
{
    private static PdfMediaManager sInstance;

    private final File mBaseDir;
    private final Map<String, PdfMediaIcon> mIcons = new HashMap<String, PdfMediaIcon>();
    private final SparseArray<Bitmap> mDefaultIcons = new SparseArray<Bitmap>();

    private PdfMediaManager(File baseDir)
    {
        mBaseDir = baseDir;
    }

    /**
     * Sets the directory the issue directories are in. Calling it again with the same directory
     * keeps the current instance.
     */
    public static synchronized void init(File baseDir)
    {
        if (sInstance == null || !sInstance.mBaseDir.equals(baseDir))
            sInstance = new PdfMediaManager(baseDir);
    }

    /**
     * Null before init.
     */
    public static PdfMediaManager get()
    {
        return sInstance;
    }

    public File getBaseDir()
    {
        return mBaseDir;
    }

    /**
     * @return the media of the document's downloaded issue, null when it has none
     */
    public PdfMedia getMedia(PdfDocument doc)
    {
        return getMedia(new File(mBaseDir, Integer.toString(doc.getId())));
    }

    /**
     * @return the media of an issue directory, null when it has none. Icons the media names are
     * registered with the manager.
     */
    public static PdfMedia getMedia(File pdfDir)
    {
        PdfMedia media = PdfMedia.load(pdfDir);
        PdfMediaManager mgr = sInstance;
        if (media != null && mgr != null)
        {
            synchronized (mgr.mIcons)
            {
                for (Map.Entry<String, String> e : media.getIconFiles().entrySet())
                {
                    PdfMediaIcon old = mgr.mIcons.get(e.getKey());
                    File f = media.resolveFile(e.getValue());
                    if (old == null || !f.equals(old.getFile()))
                        mgr.mIcons.put(e.getKey(), new PdfMediaIcon(e.getKey(), f));
                }
            }
        }
        return media;
    }

    /**
     * @param loadBitmap true to decode the icon image now if it is not loaded yet
     * @return the icon for items of this type, null when no media named one
     */
    public PdfMediaIcon getPdfMediaIconByType(String type, boolean loadBitmap)
    {
        if (type == null)
            return null;
        PdfMediaIcon icon;
        synchronized (mIcons)
        {
            icon = mIcons.get(type);
        }
        if (icon != null && loadBitmap)
            icon.loadBitmap();
        return icon;
    }

    /**
     * The app's default icon for media items (a drawable resource), decoded once.
     */
    public Bitmap getDefaultRmIcon(int resId)
    {
        synchronized (mDefaultIcons)
        {
            Bitmap bmp = mDefaultIcons.get(resId);
            if (bmp == null)
            {
                bmp = BitmapFactory.decodeResource(App.get().getResources(), resId);
                if (bmp != null)
                    mDefaultIcons.put(resId, bmp);
            }
            return bmp;
        }
    }
}
