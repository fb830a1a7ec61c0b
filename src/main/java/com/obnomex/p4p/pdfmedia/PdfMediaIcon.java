package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;

/**
 * The icon drawn over media items of one type, loaded from an image file.
 */
public class PdfMediaIcon
{
    private final String mType;
    private final File mFile;
    private Bitmap mBitmap;

    public PdfMediaIcon(String type, File file)
    {
        mType = type;
        mFile = file;
    }

    public String getType()
    {
        return mType;
    }

    public File getFile()
    {
        return mFile;
    }

    /**
     * Decodes the image file once; false when it can't be read.
     */
    public synchronized boolean loadBitmap()
    {
        if (mBitmap == null && mFile != null && mFile.exists())
            mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
        return mBitmap != null;
    }

    /**
     * Draws the icon centered in rect, at its own size times zoom but no larger than the rect.
     *
     * @return false when the icon image is not available
     */
    public boolean draw(Canvas canvas, RectF rect, float zoom)
    {
        Bitmap bmp;
        synchronized (this)
        {
            bmp = mBitmap;
        }
        if (bmp == null || bmp.isRecycled())
            return false;

        float w = bmp.getWidth() * zoom;
        float h = bmp.getHeight() * zoom;
        float scale = Math.min(1f, Math.min(rect.width() / w, rect.height() / h));
        w *= scale;
        h *= scale;
        float left = rect.centerX() - w / 2;
        float top = rect.centerY() - h / 2;
        canvas.drawBitmap(bmp, null, new RectF(left, top, left + w, top + h), null);
        return true;
    }
}
