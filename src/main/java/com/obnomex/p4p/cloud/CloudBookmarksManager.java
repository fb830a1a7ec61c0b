/*
 * Keeps reading bookmarks in the cloud store behind CloudManager. Page bookmarks, audio/video
 * cutout bookmarks and last-read pages are cloud key-value entries with formatted keys, while
 * article and other bookmarks are CloudBookmark objects that the factory builds from a cloud KV or
 * file. init picks the instance through the factory, so a custom factory must be set before init,
 * and get() stays null until init succeeds. Lists are built from every KV and file, keeping only
 * bookmarks whose pdf document and group resolve, newest first. Most methods return false, empty,
 * null or 0 while CloudManager is not initialized, and uiEvent turns cloud events into an
 * evBookmarksUpdated post.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarksManager implements EvReceiver{
	private static CloudBookmarksManager mSingleton;
	/**
	 * Builds manager instances, converts cloud KVs and files into bookmarks and supplies the
	 * timestamp stored as a bookmark value; init and every lookup read it, so replacing it after
	 * init changes conversions but not the instance.
	 */
	private static CloudBookmarksManagerFactory mFactory=new CloudBookmarksManagerFactory();

	public static final String TAG="CBM";

	public static final String KEY_REQUIRE_PDF="cbRequirePdf", KEY_PDF_DOCUMENT_ID="cbPdfId", KEY_ARTICLE_ID="cbArticleId", KEY_TYPE="cbType", KEY_TIMESTAMP="cbTimestamp", KEY_RELEASE_DATE="cbReleaseDate", KEY_PDF_GROUP_ID="cbPdfGroupId", KEY_RAW_PAGE_NUMBER="cbRawPageNo", KEY_PLATFORM="cbPlatform";
	public static final String KEY_CLOUDKV="cbCloudKV", KEY_CLOUD_FILE="cbCloudFile";

	/**
	 * Names used in cloud file metadata; here only the pdf id and type entries are read from
	 * files.
	 */
	public static final String META_KEY_ARTICLE_ID="Articleid", META_KEY_GROUP_ID="Groupid", META_KEY_PAGE_ID="Pageid", META_KEY_PDF_DOCUMENT_ID="Issueid", META_KEY_PLATFORM="Platform", META_KEY_REQUIRE_PDF="Requireissue", META_KEY_TIMESTAMP="Timestamp", META_KEY_TYPE="Type";

	/**
	 * Scans all bookmarks, downloaded or not, for a "text_article" bookmark with the same pdf id
	 * and article id; gives false when the cloud is not initialized, since the list is then empty.
	 */
	public boolean hasArticleBookmark( int pdf, String articleId ){
		List<CloudBookmark> aBms=getAllBookmarks( false );
		if( aBms!=null ){
			for(int a=0;a<aBms.size();a++){
				CloudBookmark cbm=aBms.get( a );
				if( cbm.getType().equals( "text_article" ) ){
					if( cbm.getPdfDocumentId()==pdf && cbm.getArticleId().equals( articleId ) ){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Deletes only the first matching bookmark and returns at once, so any duplicate for the same
	 * pdf and article stays.
	 */
	public boolean unsetArticleBookmark( int pdf, String articleId ){
		List<CloudBookmark> aBms=getAllBookmarks( false );
		if( aBms!=null ){
			for(int a=0;a<aBms.size();a++){
				CloudBookmark cbm=aBms.get( a );
				if( cbm.getType().equals( "text_article" ) ){
					if( cbm.getPdfDocumentId()==pdf && cbm.getArticleId().equals( articleId ) ){
						cbm.delete();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same search as above but matches the article in any pdf.
	 */
	public boolean hasArticleBookmark( String articleId ){
		List<CloudBookmark> aBms=getAllBookmarks( false );
		if( aBms!=null ){
			for(int a=0;a<aBms.size();a++){
				CloudBookmark cbm=aBms.get( a );
				if( cbm.getType().equals( "text_article" ) ){
					if( cbm.getArticleId().equals( articleId ) ){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes the first "text_article" bookmark with this article id, whatever its pdf.
	 */
	public boolean unsetArticleBookmark( String articleId ){
		List<CloudBookmark> aBms=getAllBookmarks( false );
		if( aBms!=null ){
			for(int a=0;a<aBms.size();a++){
				CloudBookmark cbm=aBms.get( a );
				if( cbm.getType().equals( "text_article" ) ){
					if( cbm.getArticleId().equals( articleId ) ){
						cbm.delete();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Page bookmark key holds the pdf id and the 1-based page number, e.g. pdf 42 at raw index 4
	 * gives "bmp_42_5".
	 */
	public static final String BOOKMARK_KEY_FORMAT="bmp_%1$s_%2$s";
	public static final String BOOKMARK_KEY_PREFFIX="bmp_";
	public static final String LAST_READ_PAGE_KEY_PREFFIX="lrp_";
	/**
	 * Last-read entry per pdf, e.g. "lrp_42", whose value is the 1-based page number as text.
	 */
	public static final String LAST_READ_PAGE_KEY_FORMAT="lrp_%1$s";
	public static final String LAST_READ_PDF_KEY="lrpdf";

	/**
	 * AV keys are built from pdf id, raw page number and cutout id, e.g. "av_42_5_c1".
	 */
	public static final String AV_BOOKMARK_KEY_FORMAT="av_%1$s_%2$s_%3$s";
	public static final String AV_BOOKMARK_KEY_PREFFIX="av_";

	protected CloudBookmarksManager(){

	}

	public static CloudBookmarksManager get(){
		return mSingleton;
	}

	public static CloudBookmarksManagerFactory getFactory(){
		return mFactory;
	}

	/**
	 * Does nothing when cloud bookmarks are off; otherwise the old instance is shut down before
	 * the USES_CLOUD check, so a throw leaves the old, shut-down instance in mSingleton. The app
	 * process gets a direct instance, other processes the via-service one.
	 */
	public static void init( Context ctx ){
		if( !C.USES_CLOUD_BOOKMARKS ) return;

		if( mSingleton!=null ){
			mSingleton.shutdown();
		}

		if(!C.USES_CLOUD){
			throw new IllegalStateException("Cloud bookmark require C.USES_CLOUD = true");
		}
		mSingleton = GlobalAppMonitor.isInAppProcess( ctx )?mFactory.createCloudBookmarksManagerInstance( ctx ):mFactory.createCloudBookmarksManagerViaServiceInstance( ctx );
	}

	public static void setFactory(CloudBookmarksManagerFactory f){
		mFactory=f;
	}

	/**
	 * Uploads the bookmark's file and/or KV; true only if at least one of them existed and the
	 * cloud was initialized.
	 */
	public boolean addBookmark( CloudBookmark bm ){
		if( !CloudManager.isInitialized() ) return false;

		boolean modified=false;

		if( bm.getCloudFile()!=null ){
			CloudManager.get().putFile( bm.getCloudFile() );
			modified=true;
		}

		if( bm.getCloudKV()!=null ){
			CloudManager.get().putKV( bm.getCloudKV() );
			modified=true;
		}

		return modified;
	}

	protected void fireBookmarksUpdatedEvent(){
		EV.post( "evBookmarksUpdated", this );
	}

	/**
	 * @param onlyDownload make sure this returns only downloaded bookmark
	 */
	public List<CloudBookmark> getAllBookmarks( boolean onlyDownload ){
		// KV-based bookmarks are collected before file-based ones; an exception is only printed,
		// so the list may hold whatever was added before it, unsorted.
		List<CloudBookmark> aRet=new ArrayList<CloudBookmark>();
		if( !CloudManager.isInitialized() ) return aRet;

		try{
			List<CloudKV> aKVs=CloudManager.get().getValues();
			for(int a=0;a<aKVs.size();a++){
				CloudKV kv=aKVs.get( a );
				CloudBookmark bm=mFactory.createCloudBookmark( kv );
				if( bm!=null && bm.getPdfDocument()!=null && bm.getPdfDocument().getGroup()!=null ){
					if( !onlyDownload || bm.isPdfDownloaded() ) aRet.add( bm );
				}
			}

			List<CloudFile> aFiles=CloudManager.get().getFiles();
			for(int a=0;a<aFiles.size();a++){
				CloudFile f=aFiles.get( a );
				CloudBookmark bm=mFactory.createCloudBookmark( f );
				if( bm!=null && bm.getPdfDocument()!=null && bm.getPdfDocument().getGroup()!=null ){
					if( !onlyDownload || bm.isPdfDownloaded() ) aRet.add( bm );
				}
			}

			if( aRet.size()>1 ){
				Collections.sort( aRet, CloudBookmark.getComparatorByLatestTimestamp() );
			}

		}catch( Throwable exp ){
			exp.printStackTrace();
		}

		return aRet;
	}

	/**
	 * Tries the id as a KV key first, then as a file name; unlike the list methods it does not
	 * require the pdf document or group to resolve.
	 */
	public CloudBookmark getBookmarkById( String id ) {
		if( !CloudManager.isInitialized() ) return null;

		try{
			CloudKV kv=CloudManager.get().getValue(id);
			if(kv!=null) return mFactory.createCloudBookmark( kv );
			
			CloudFile cf = CloudManager.get().getFileByName(id);
			if(cf!=null) return mFactory.createCloudBookmark( cf );
		}catch( Throwable exp ){
			exp.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Groups by pdf id; each group keeps the newest-first order of getAllBookmarks.
	 */
	public SparseArray<List<CloudBookmark>> getBookmarksByPdf( boolean onlyDownload ){
		SparseArray<List<CloudBookmark>> aRet=new SparseArray<List<CloudBookmark>>();
		List<CloudBookmark> aAllBms=getAllBookmarks( onlyDownload );
		for(int a=0;a<aAllBms.size();a++){
			CloudBookmark bm=aAllBms.get( a );

			List<CloudBookmark> aps=aRet.get( bm.getPdfDocumentId() );
			if( aps==null ){
				aps=new ArrayList<CloudBookmark>();
				aRet.put( bm.getPdfDocumentId(), aps );
			}

			aps.add( bm );
		}

		return aRet;
	}

	public List<CloudBookmark> getBookmarksForPdf( int pdfDocId ){
		List<CloudBookmark> aRet=new ArrayList<CloudBookmark>();
		if( !CloudManager.isInitialized() ) return aRet;

		try{
			String searchPdf=Integer.toString( pdfDocId );

			// The trailing underscore keeps pdf 42 from matching keys of pdf 421 such as
			// "bmp_421_3".
			String search=BOOKMARK_KEY_PREFFIX+searchPdf+"_";

			String avSearch=AV_BOOKMARK_KEY_PREFFIX;
			// AV keys look like "av_<group>_<pdf>_<article>", so the pdf id appears wrapped in
			// underscores, e.g. "_42_" for pdf 42; a group id can match it too, so the pdf is checked.
			String avSearch2=String.format( "_%1$s_", searchPdf );

			List<CloudKV> aKVs=CloudManager.get().getValues();
			for(int a=0;a<aKVs.size();a++){
				CloudKV kv=aKVs.get( a );
				if( kv.key().startsWith( search ) ){
					CloudBookmark bm=mFactory.createCloudBookmark( kv );
					if( bm!=null && bm.getPdfDocument()!=null && bm.getPdfDocument().getGroup()!=null ){
						aRet.add( bm );
					}
					continue;
				}else if( kv.key().startsWith( avSearch ) ){
					if( kv.key().contains( avSearch2 ) ){
						CloudBookmark bm=mFactory.createCloudBookmark( kv );
						// The substring test is only a cheap filter; the resolved pdf id must
						// still equal the one asked for.
						if( bm!=null && bm.getPdfDocument()!=null && bm.getPdfDocument().getGroup()!=null && bm.getPdfDocumentId()==pdfDocId ){
							aRet.add( bm );
						}
					}
				}
			}

			List<CloudFile> aFiles=CloudManager.get().getFiles();
			for(int a=0;a<aFiles.size();a++){
				CloudFile f=aFiles.get( a );
				// Files without the pdf id meta read as "-1", so they match only when pdfDocId is
				// -1.
				if( searchPdf.equals( f.getMeta( META_KEY_PDF_DOCUMENT_ID, "-1" ) ) ){
					CloudBookmark bm=mFactory.createCloudBookmark( f );
					if( bm!=null && bm.getPdfDocument()!=null && bm.getPdfDocument().getGroup()!=null ) aRet.add( bm );
				}
			}

			if( aRet.size()>1 ){
				Collections.sort( aRet, CloudBookmark.getComparatorByLatestTimestamp() );
			}

		}catch( Throwable exp ){
			exp.printStackTrace();
		}

		return aRet;
	}

	/**
	 * @return -1 if none, 0 if the cloud is not initialized or the value can't be read, else pdf doc raw page index
	 */
	public int getLastReadRawPageIdx( int pdfDocId ){
		// Stored value 5 gives index 4; a missing key gives -1, but an unreadable value gives 0,
		// the same as the first page.
		if( !CloudManager.isInitialized() ) return 0;

		try{
			String key=String.format( LAST_READ_PAGE_KEY_FORMAT, pdfDocId );
			CloudKV kv=CloudManager.get().getValue( key );
			if( kv==null ) return -1;
			String sVal=kv.val();
			int readPage=Integer.parseInt( sVal );

			return readPage-1;

		}catch( Throwable exp ){
			Log.e( TAG, "getLastReadPage", exp );
			return 0;
		}
	}

	/**
	 * Takes the 1-based page number directly, unlike hasBookmark which takes an index; a KV marked
	 * deleted counts as absent and errors yield false.
	 */
	public boolean hasAvBookmark( int pdfDocId, int rawPageNumber, String cutoutId ){
		boolean has=false;

		if( !CloudManager.isInitialized() ) return false;
		try{

			String key=String.format( AV_BOOKMARK_KEY_FORMAT, pdfDocId, rawPageNumber, cutoutId );
			CloudKV kv=CloudManager.get().getValue( key );
			if( kv==null || kv.isDeleted() ){
				has=false;
			}else{
				has=true;
			}

		}catch( Throwable exp ){
			Log.e( TAG, "hasAvBookmark", exp );
		}

		return has;
	}

	public boolean hasBookmark( int pdfDocId, int rawPageIdx ){
		boolean has=false;

		if( !CloudManager.isInitialized() ) return false;
		// Keys hold 1-based numbers, so raw index 0 becomes page 1.
		int rawPageNumber=rawPageIdx+1;

		try{
			String key=String.format( BOOKMARK_KEY_FORMAT, pdfDocId, rawPageNumber );
			CloudKV kv=CloudManager.get().getValue( key );
			if( kv==null || kv.isDeleted() ){
				has=false;
			}else{
				has=true;
			}
		}catch( Throwable exp ){
			Log.e( TAG, "hasBookmark", exp );
		}

		return has;
	}

	/**
	 * Only bookmarks that getAllBookmarks returns, those whose pdf and group resolve, are removed;
	 * errors are dropped silently.
	 */
	public void removeAllForPdf( int pdfId ){
		if( !CloudManager.isInitialized() ) return;
		try{
			List<CloudBookmark> aBms=getAllBookmarks(false);
			for(int a=0;a<aBms.size();a++){
				CloudBookmark cbm=aBms.get( a );
				if( cbm.getPdfDocumentId()==pdfId ){
					removeBookmark( cbm );
				}
			}
		}catch( Throwable exp ){
		}
	}

	/**
	 * Deletes both backing entries when both exist; a bookmark with neither is left as is.
	 */
	public void removeBookmark( CloudBookmark bm ){
		if( !CloudManager.isInitialized() ) return;

		if( bm.mCloudKV!=null ){
			bm.mCloudKV.delete();
		}

		if( bm.mCloudFile!=null ){
			bm.mCloudFile.delete();
		}
	}

	public boolean setArticleBookmark( int pdfDocId, int pdfDocGroupId, Date pdfDocReleaseDate, int rawPageNumber, String platform, String articleId ){
		CloudBookmark cb = getFactory().createCloudBookmarkArticle( articleId, pdfDocId, pdfDocGroupId, pdfDocReleaseDate, rawPageNumber, platform );
		// Writes the bookmark data to its cloud file's local path before uploading; this runs even
		// when the cloud is not initialized, and needs a non-null cloud file.
		cb.saveDataToPath( cb.getCloudFile().getFile().getAbsolutePath() );
		return addBookmark( cb );
	}

	public void setAvBookmark( int pdfDocId, int rawPageNumber, String cutoutId ){
		if( !CloudManager.isInitialized() ) return;

		try{
			String key=String.format( AV_BOOKMARK_KEY_FORMAT, pdfDocId, rawPageNumber, cutoutId );
			// Stores the factory timestamp as a decimal string; setting an existing key overwrites
			// its value.
			CloudManager.get().putKV( key, Long.toString( mFactory.getTimestamp() ) );

		}catch( Throwable exp ){
			Log.e( TAG, "setAvBookmark", exp );
		}
	}

	public void setBookmark( int pdfDocId, int pdfDocGroupId, Date pdfDocReleaseDate, int rawPageIdx ){
		if( !CloudManager.isInitialized() ) return;
		int rawPageNumber=rawPageIdx+1;

		try{
			String key=String.format( BOOKMARK_KEY_FORMAT, pdfDocId, rawPageNumber );
			CloudManager.get().putKV( key, Long.toString( mFactory.getTimestamp() ) );

		}catch( Throwable exp ){
			Log.e( TAG, "setBookmark", exp );
		}
	}

	public void setLastReadPage( int pdfDocId, int rawPageIdx ){
		if( !CloudManager.isInitialized() ) return;
		int rawPageNumber=rawPageIdx+1;

		try{
			String key=String.format( LAST_READ_PAGE_KEY_FORMAT, pdfDocId );
			// Stored 1-based so getLastReadRawPageIdx subtracts one when reading back.
			CloudManager.get().putKV( key, Integer.toString( rawPageNumber ) );

		}catch( Throwable exp ){
			Log.e( TAG, "setLastReadPage", exp );
		}
	}

	/**
	 * Called by init on the previous instance before it is replaced.
	 */
	public void shutdown(){
	}

	public void synchronize(){
		// Checks only that a CloudManager exists, not isInitialized.
		if( CloudManager.get()!=null ) CloudManager.get().syncSaveAndUpdate();
	}

	@Override
	public boolean uiEvent( String e, Object d ){
		if( e.equals( "evCloudManagerInitialized" ) ){
		}else if( e.equals( "evCloudManagerSync" ) ){
			CloudSync cs=(CloudSync)d;
			if( !cs.valuesDownloaded() && !cs.fileIndexDownloaded() ) return true;
		}else if( e.equals( "evCloudManagerFileReady" ) ){
			CloudFile file=(CloudFile)d;
			String type=file.getMeta( META_KEY_TYPE, "bookmark" );

			// only cut-out files affect the bookmark list
			if( !type.equals( "cut_out" ) && !type.equals( "text_cut" ) ){
				return true;
			}

		}else{
			return true;
		}

		fireBookmarksUpdatedEvent();

		return true;
	}

	public void unsetAvBookmark( int pdfDocId, int rawPageNumber, String cutoutId ){
		if( !CloudManager.isInitialized() ) return;
		try{
			String key=String.format( AV_BOOKMARK_KEY_FORMAT, pdfDocId, rawPageNumber, cutoutId );
			CloudKV kv=CloudManager.get().getValue( key );
			// A missing key is a no-op, so unsetting twice is harmless.
			if( kv!=null ) kv.delete();
		}catch( Throwable exp ){
			Log.e( TAG, "unsetAvBookmark", exp );
		}
	}

	public void unsetBookmark( int pdfDocId, int rawPageIdx ){
		if( !CloudManager.isInitialized() ) return;
		// Converts the index the same way setBookmark does, so both build the same key.
		int rawPageNumber=rawPageIdx+1;

		try{
			String key=String.format( BOOKMARK_KEY_FORMAT, pdfDocId, rawPageNumber );
			CloudKV kv=CloudManager.get().getValue( key );
			if( kv!=null ) kv.delete();
		}catch( Throwable exp ){
			Log.e( TAG, "unsetBookmark", exp );
		}
	}
}
