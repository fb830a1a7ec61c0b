/*
 * Holds one cached image keyed by URL: its URL, version tag, dimensions, estimated RAM size, an
 * optional decoded bitmap and an optional backing cache file. The file-based constructor reads the
 * header that saveToFile writes (two UTF strings, then width and height) and checks that the file
 * name's hex prefix matches the URL hash. loadBitmap later reads that header again and decodes the
 * length-prefixed PNG that follows it. setup installs a bitmap unless the Future given to
 * setFuture was cancelled, and releaseBitmap drops the bitmap and reports the estimated bytes
 * freed. Equality and hash code depend only on the URL.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class Thumb {
	private Future<?> mFuture;
	
	private static final String DBG_TAG = "Thumbs";
	private static final boolean DBG = ThumbsManager.DBG;
	
	private int mWidth, mHeight, mHashCode;
	private Bitmap mBitmap;
	private String mUrl;
	private File mFile;
	private String mTag;
	private int mSizeBytes;
	
	/**
	 * File names are a hex hash, optionally followed by "_" and a suffix, as genFile builds them;
	 * "1a2b_37" parses as 0x1a2b. The check i > 0 keeps a name that starts with "_" whole. A
	 * non-hex name throws NumberFormatException, not IOException.
	 */
	Thumb(File f) throws IOException {
		mFile = f;
		String fName = f.getName();
		int i = fName.lastIndexOf('_');
		if(i > 0) {
			fName = fName.substring(0,i);
		}
		
		mHashCode = 0;
		long hex = Long.parseLong(fName, 16);
		// The compound assignment narrows the long to its low 32 bits, so "ffff0001" (from a
		// negative int hash) parses to 0xffff0001L and becomes the original negative int again.
		mHashCode |= hex;
		
		FileInputStream fis = new FileInputStream(mFile);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
		
		try {
			mUrl = dis.readUTF();
			mTag = dis.readUTF();
			mWidth = dis.readInt();
			mHeight = dis.readInt();
			// This is an estimate at 4 bytes per pixel, so 100x50 gives 20000, before any bitmap
			// is decoded.
			mSizeBytes = 4 * mWidth * mHeight;
		} finally {
			dis.close();
		}
		// A file whose name hash differs from the hash of its stored URL is rejected, so it is
		// never matched to the wrong URL.
		if(urlHash(mUrl) != mHashCode) {
			throw new IOException("File "+f.getName()+" corrupted!");
		}
	}
	
	static int urlHash(String url) {
		return url.hashCode();
	}
	
	File getFile() {
		return mFile;
	}
	
	String getUrl() {
		return mUrl;
	}
	
	/**
	 * Returns at once if a bitmap is already loaded. readFully throws EOFException on a truncated
	 * file, and the decoded bitmap may be null if the bytes are not a valid image.
	 */
	synchronized void loadBitmap() throws IOException {
		if(mBitmap != null) {
			return;
		}
		
		FileInputStream fis = new FileInputStream(mFile);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
		
		byte png[];
		try {
			// skip header: url, tag, width, height
			dis.readUTF();
			dis.readUTF();
			dis.readInt();
			dis.readInt();
			
			int png_size = dis.readInt();
			png = new byte[png_size];
			dis.readFully(png);
		} finally {
			dis.close();
		}
		
		mBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		
		if(DBG && mBitmap == null) {
			Log.e(DBG_TAG, "Thumb.loadBitmap->null - not decoded from file!");
		}
		
		System.gc();
		
		if(DBG) {
			Log.i(DBG_TAG, "Thumb("+hashCode()+").loadBitmap:"+((mBitmap==null)?"null":"Bmp["+mBitmap.getWidth()+"x"+mBitmap.getHeight()+"]"));
		}
		
	}
	
	int getSizeBytes() {
		return mSizeBytes;
	}
	
	synchronized void setFuture(Future<?> f) {
		mFuture = f;
	}
	
	/**
	 * On refusal the bitmap and sizes stay untouched. bmp must be non-null, because its dimensions
	 * are read below.
	 */
	synchronized boolean setup(Bitmap bmp) {
		if(mFuture != null && mFuture.isCancelled()) {
			return false;
		}
		mFuture = null;
		
		mBitmap = bmp;
		
		if(DBG) {
			Log.i(DBG_TAG, "Thumb("+hashCode()+").setup:"+((mBitmap==null)?"null":"Bmp["+mBitmap.getWidth()+"x"+mBitmap.getHeight()+"]"));
		}
		
		mWidth = bmp.getWidth();
		mHeight = bmp.getHeight();
		mSizeBytes = 4 * mWidth * mHeight;
		
		return true;
	}
	
	/**
	 * File layout: UTF url, UTF tag, int width, int height, int PNG length, then the PNG bytes.
	 * Write errors are swallowed. The method returns false only when setup refuses the bitmap, and
	 * returns true without writing when ensureFreeSdSpace refuses.
	 */
	boolean saveToFile(File f, byte png[], Bitmap bmp, String tag) {
		boolean ret = false;
		
		if(setup(bmp)) {
			
			mFile = f;
			mTag = tag;
			
			
			ThumbsManager thumbsMgr = ThumbsManager.get();
			// The size estimate is 12 bytes for the three ints plus two bytes per string character
			// for the UTF fields plus the PNG bytes.
			if(!thumbsMgr.ensureFreeSdSpace(12+getUrl().length()*2 + mTag.length()*2 + png.length)) {
				return true;
			}
			
			FileOutputStream fd = null;
			
			try {
				fd = new FileOutputStream(f);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fd));
				
				dos.writeUTF(mUrl);
				dos.writeUTF(mTag);
				dos.writeInt(mWidth);
				dos.writeInt(mHeight);
				dos.writeInt(png.length);
				dos.write(png);
				dos.flush();
			} catch (Exception e) {
			} finally {
				try {
					fd.close();
				} catch (Exception e) {}
				ret = true;
			}
		}
		return ret;
	}
	
	public synchronized int releaseBitmap() {
		return releaseBitmap(false);
	}

	
	Thumb(String url,String tag) {
		mUrl = url;
		mHashCode = urlHash(mUrl);
		mTag = tag;
	}
	
	/**
	 * Returns mSizeBytes, the size stored by the last header read or setup, and not a measurement
	 * of the bitmap. It returns 0 when no bitmap is held. Without recycling, callers that still
	 * hold the bitmap can keep using it.
	 */
	public synchronized int releaseBitmap(boolean recycleBitmap) {
		int widthRamReleased = 0;

		if(mBitmap != null) {
			if(DBG) {
				Log.i(DBG_TAG, "Thumb("+hashCode()+").releaseBitmap:"+((mBitmap==null)?"null":"Bmp["+mBitmap.getWidth()+"x"+mBitmap.getHeight()+"]"));
			}

			if(recycleBitmap){
				mBitmap.recycle();
			}
			widthRamReleased = mSizeBytes;
			if(DBG && mSizeBytes == 0) {
				Log.e("Thumbs", "mSizeBytes == 0 !!!!!!!");
			}
			mBitmap = null;
		}
		return widthRamReleased;
	}
	
	public synchronized void cancel() {
		if(mFuture != null) {
			// Passing false does not interrupt a running task. setup then refuses the late result
			// because the Future reports cancelled.
			mFuture.cancel(false);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// A null argument fails on the field access and a non-Thumb fails the cast; both
		// exceptions are caught here, so the result is false.
		try {
			Thumb u = (Thumb)o;
			
			if(u.mHashCode != mHashCode) {
				return false;
			} else {
				return mUrl.equals(u.mUrl);
			}
		} catch(Throwable t) {
			return false;
		}
	}
	
	public synchronized Bitmap getBitmap() {
		if(mBitmap != null && mBitmap.isRecycled()) {
			// Calling this after releaseBitmap(true) on a bitmap that someone else still holds is
			// reported as an error.
			throw new IllegalStateException("getBitmap(RECYCLED)");
		}
		return mBitmap;
	}
	
	public synchronized String getTag() {
		return mTag;
	}
	
	@Override
	public int hashCode() {
		return mHashCode;
	}
	
	public void retryLoading() {
		
	}
	
	public boolean isSameTag(String tag) {
		return mTag.equals(tag);
	}
	
	public final boolean matches(String url) {
		return url.equals(mUrl);
	}
	
	/**
	 * Measured from the live bitmap, unlike getSizeBytes, which returns the stored estimate.
	 */
	public synchronized int memUsed() {
		if(mBitmap == null) {
			return 0;
		} else {
			return mBitmap.getWidth()*mBitmap.getHeight()*4;
		}
	}

}
