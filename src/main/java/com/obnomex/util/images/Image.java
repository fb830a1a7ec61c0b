package com.obnomex.util.images;

import android.graphics.Bitmap;

import java.io.File;

/**
 * An image that is loaded by running it on an executor; when done it posts its queue event
 * (getEvQueueEvent()) with itself as payload.
 */
public abstract class Image implements Runnable {

	protected File mFile;
	protected volatile Bitmap mBitmap;

	/** Name of the event posted when loading finished. */
	public abstract String getEvQueueEvent();

	/** The loaded bitmap, null until loaded or when loading failed. */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public File getFile() {
		return mFile;
	}
}
