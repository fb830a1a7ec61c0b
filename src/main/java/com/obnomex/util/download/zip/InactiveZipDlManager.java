/*
 * Acts as a ZipDlManager that does no work: it reports idle, lists no folders and has nothing to
 * stop.
 */
package com.obnomex.util.download.zip;

import java.util.ArrayList;
import java.util.List;

public class InactiveZipDlManager extends ZipDlManager {
	@SuppressWarnings("unused")
	private synchronized boolean notInitialized() {
		return false;
	}
	
	public static boolean isIdle() {
		return true;
	}
	
	@Override
	public synchronized void stopAllTasks() {
		
	}
	
	@Override
	public List<ZipDir> getAllZipDirs() {
		return new ArrayList<ZipDir>();
	}
	
	/**
	 * Builds an EmptyZipDir with no parent folder; any failure while building it yields null
	 * instead of an exception.
	 */
	@Override
	public ZipDir getZipDir(String dirName, String url, String tag, long zippedSize) {
		try {
			return new EmptyZipDir(this, null, dirName, url, tag, zippedSize);
		}
		catch(Throwable t) {
		}
		return null;
	}
	
	@Override
	public ZipDir getZipDir(String dirName, String[] urls, String tag,
			long zippedSize) {
		try {
			return new EmptyZipDir(this, null, dirName, urls, tag, zippedSize);
		}
		catch(Throwable t) {
		}
		return null;
	}
}
