package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Singleton or instance-based manager to store Bookmarks on disk.
 * Any bookmark can be removed/added to corresponding collections.
 * Class have been made flexible to have different types of bookmarks,
 * like screen cuts etc. Other types can be added in client code.
 * 
 * */
public class BookmarksManager {
	
	private static final int MAX_LOADED_BITMAP_COUNT = 20;
	public static final char BASIC_BOOKMARK_TYPE = '.';
	protected static Hashtable<Character,Class<? extends Bookmark>> mCustomTypes = new Hashtable<Character,Class<? extends Bookmark>>();
	protected File mDir;
	protected HashMap<Integer,DocBookmarks> mBookmarksByDoc;
	protected Vector<Bookmark> mBookmarks;
	private static char[] mSupportedTypes;
	private LinkedList<Bookmark> mList = new LinkedList<Bookmark>();
	protected int mMaxMemPerBitmap;

	protected static BookmarksManager singleton;
	
	/**
	 * Null until an init method has run. Each init call replaces the instance.
	 */
	public static BookmarksManager get() {
		return singleton;
	}

	
	public static String genFileNamePreffixForDoc( int groupId, int issueId, long releaseDate ){
    	// The empty last field leaves a trailing "_", as in ".1_2_3_". That way the prefix for
    	// release date 3 does not also match release date 35. All numbers are written in base 36.
    	return String.format( "%1$s%2$s_%3$s_%4$s_%5$s" ,                    		
    			BookmarksManager.BASIC_BOOKMARK_TYPE,
            	Integer.toString( groupId, Character.MAX_RADIX ),
            	Integer.toString( issueId, Character.MAX_RADIX ),
            	Long.toString( releaseDate, Character.MAX_RADIX ),
            	""
            );
	}
	
	public static String[] getPossiblePreffixesForDocBookmarks( String docPreffix ){
		String[] ret = new String[ BookmarksManager.getSupportedBookmarkTypes().length ]; //custom ones + basic 
		for( int i = 0; i < ret.length; i++ ){
			// Drops the doc's own type char so that each supported type char can take its place.
			String prettyName = docPreffix.substring(1);
			ret[i] = BookmarksManager.getSupportedBookmarkTypes()[i]+prettyName;
		}
		return ret;
	}
	
	/**
	 * Scales w x h so that width*height*bytesPerPixel lands near maxMem and the aspect ratio is
	 * kept. For 800x600 at 4 bytes and 204800 bytes, s is about 261.3, which gives 261x196, or
	 * 204624 bytes.
	 */
	static Point fitSize( double w, double h, int bytesPerPixel, int maxMem ) {
		double s = Math.sqrt( ( (double)maxMem * w ) / ( (double)bytesPerPixel * h ) );		
		return new Point( (int)Math.round(s), (int)Math.round( (s * h) / w ));		
	}
	
	public static boolean init( Context c ) {
		// 200 KB per bitmap, about 51200 pixels at 4 bytes each.
		return init( c.getExternalFilesDir( null ) , ".bookmarks", 1024 * 200 );
	}

	/**
	 * 
	 * @param context - base directory for data storage
	 * @param preffix - path preffix for all bookmarks
	 * @param maxMemPerBitmap - max mem in bytes for Bitmap to be stored on disk
	 * @return true if the storage directory exists or was created
	 */
	public static boolean init( File context, String preffix, int maxMemPerBitmap ) {
		BookmarksManager.singleton = new BookmarksManager();
		return BookmarksManager.singleton.initInternal( context, preffix, maxMemPerBitmap );
	}

	protected BookmarksManager() {
		
	}
	
	/**
	 * Method to be called after constructor to initialize this class.
	 */
	public boolean initInternal( File context, String preffix, int maxMemPerBitmap ) {
		mMaxMemPerBitmap = maxMemPerBitmap;
		mDir = new File(context,preffix);
		if (!mDir.exists()) {
			return mDir.mkdirs();
		}
		return true;
	}

	public static void addCustomBookmarkSupport( char id, Class<? extends Bookmark> clazz ) {
		// '.' is reserved for basic bookmarks.
		if( id == BookmarksManager.BASIC_BOOKMARK_TYPE ){
			throw new IllegalArgumentException( "'" + id + "' is restricted type, already supported!");
		}		
		mCustomTypes.put(id, clazz);
	}

	public static String genFileName( int id, int id2, long releaseDate, int pIndex ){
		return String.format( "%1$s%2$s_%3$s_%4$s_%5$s" ,
        	BookmarksManager.BASIC_BOOKMARK_TYPE,
        	Integer.toString( id, Character.MAX_RADIX ),
        	Integer.toString( id2, Character.MAX_RADIX ),
        	Long.toString( releaseDate, Character.MAX_RADIX ),
        	Integer.toString( pIndex, Character.MAX_RADIX )
        );
	}	
	
	public static String genCustomFileName( char id, int tag, int id1, int id2, long releaseDate, int pIndex ){
	    // Fields go type, id1, id2, releaseDate, pIndex, tag. After the first char, a custom name
	    // therefore starts with the same doc prefix as a basic one, and loadDocData finds it.
	    return String.format( "%1$s%2$s_%3$s_%4$s_%5$s_%6$s" , 
	    	id, 
	    	Integer.toString( id1, Character.MAX_RADIX ),
	    	Integer.toString( id2, Character.MAX_RADIX ),
	    	Long.toString( releaseDate, Character.MAX_RADIX ),
	    	Integer.toString( pIndex, Character.MAX_RADIX ),
	    	Integer.toString( tag, Character.MAX_RADIX )
	    );
	}
	
	/**
     * screen cuts has slightly different format ( +additional key section with timestamp ),
     * to distinguish from regular bookmarks, those are matching preffix 
     * while "getAllBookmarksByDoc" or "loadData" methods called.
	 */
	public static String genScreenCutFileName( int groupId, int issueId, long releaseDate, int pageIndex ){
		
		// Shifting by 10 divides by 1024, so this is a coarse seconds count. The extra sixth name
		// field is what sets a screen cut apart from a page bookmark of the same page.
		int ts = ( (int) ( System.currentTimeMillis() >> 10 ) ); //roughly ms to secs
    	
		String name = String.format( "%1$s%2$s_%3$s_%4$s_%5$s_%6$s" ,
	    	BookmarksManager.BASIC_BOOKMARK_TYPE,
	    	Integer.toString( groupId, Character.MAX_RADIX ),
	    	Integer.toString( issueId, Character.MAX_RADIX ),
	    	Long.toString( releaseDate, Character.MAX_RADIX ),
	    	Integer.toString( pageIndex, Character.MAX_RADIX ),
	    	Integer.toString( ts, Character.MAX_RADIX )
	    );	
		
		return name;
	}
	
	/**
	 * instance of custom bookmark object will be dropped soon from memory, all that'd left is file on disk
	 * 
	 * @param b
	 * @param id - custom id of the bookmark
	 * @param groupId - "group" id of Bookmark ( doc belonging to some group Id )
	 * @param issueId - "document" id within group 
	 * @param releaseDate - UNIX time !
	 * @param pageIdx - bookmarked slide/page resource in sequential list
	 */
	public void putCustomBookmark( Bookmark b, int id, int groupId, int issueId, long releaseDate, int pageIdx ) {
		if( b.getType() == BookmarksManager.BASIC_BOOKMARK_TYPE ){
			throw new IllegalArgumentException( "'" + b.getType() + 
					"' is BasicBookmark which should be added by putBookmark( Bitmap... ) methods");
		}		
		if( ! mCustomTypes.containsKey(b.getType()) ){
			throw new IllegalStateException( "'" + b.getType() + "' was not added as custom Bookmark type in setupConfig!" );
		}
		
		b.mId = id;
		
		File file = new File( mDir, BookmarksManager.genCustomFileName( b.getType(), id, groupId, issueId, releaseDate, pageIdx ) );
		// Loading tells types apart by this first char alone.
		if( file.getName().charAt( 0 ) != b.getType() ){
			throw new IllegalArgumentException( "Generated file name for custom bookmark must start with a 'type' char");
		}
		
		try {
			b.saveToFile( file );
		} catch( Throwable t ) {
			t.printStackTrace();
			throw new RuntimeException( t );
		}
	}
	
	/**
	 * generated file name starts with '.' and can be safely loaded as basic Bookmark with
	 * preview Bitmap, Basic Bookmars support to be loaded with ''loadData()" method.
	 * 
	 * Bookmark instances are either having Bitmap or !null file with data to be loaded.
	 */
	public Bookmark putBookmark( Bitmap bmp, int id, int id2, long releaseDate, int pIndex ) {		
		return putBookmark( bmp, genFileName( id, id2, releaseDate, pIndex ) );
	}
	
	/**
	 * Bookmark instances are either having Bitmap or !null file with data to be loaded
	 */
	public Bookmark putBookmark( Bitmap bmp, String file ) {
		FileOutputStream fos = null;
		Bookmark b = null;
		try {			
			File f = new File(mDir,file);
			if( bmp == null ){
				// Without a bitmap, only an empty file is made, and the bookmark is backed by that
				// file.
				if( ! f.exists() ) f.createNewFile();
				return new BasicBookmark( f, this );
			}
			fos = new FileOutputStream( f );
			// Size is estimated at 4 bytes per pixel. Only bitmaps over mMaxMemPerBitmap are
			// scaled down before saving.
			if( bmp.getWidth() * bmp.getHeight() * 4 > this.mMaxMemPerBitmap ){	
				Point pnt = fitSize( bmp.getWidth(), bmp.getHeight(), 4, this.mMaxMemPerBitmap );
				bmp = Bitmap.createScaledBitmap( bmp, pnt.x, pnt.y, true );
			}
			if( ! bmp.compress( Bitmap.CompressFormat.PNG, 100, fos) ){
				throw new IOException( "Bitmap could not be written" );
			}
			b = new BasicBookmark( f, this );
			return b;
		} catch( Throwable t ) {
			//unexpected
			t.printStackTrace();
			if( fos != null ) new File( mDir, file ).delete();
		} finally {
			try { fos.close(); } catch( Throwable t ) { }	
		}
		return null;	
	}

	public boolean removeBookmarkFromList( Bookmark b ) {
		try {
			return this.mBookmarks.remove(b);
		} catch( Throwable t ) {
			return false;
		}
	}
	
	//Loader
	
	/**
	 * same as #loadData( null) 
	 */
	public boolean loadData() { 
		return this.loadData( null );
	}
	
	/**
	 * 
	 * @return true if data was loaded 
	 */
	public boolean loadData( AppState appState ) {
		boolean result = false;
		try {
			// Both collections are rebuilt from disk on every call. If listFiles returns null, the
			// sort throws and the result is false.
			this.mBookmarks = new Vector<Bookmark>();
			this.mBookmarksByDoc = new HashMap<Integer,DocBookmarks>();
			File[] files = mDir.listFiles();
			
			// Newest files come first. DocBookmarks.addBookmark inserts at the head, so each doc's
			// list ends up oldest first.
			Arrays.sort( files, 
				new Comparator<File>() {
					public int compareByLastModified( File a, File b ) {
						return Long.valueOf(b.lastModified() ).compareTo( a.lastModified() );									
					}
					public int compare( File a, File b ){
						return compareByLastModified((File) a, (File) b );
					}
				} 
			);
			
			for( int i = 0; i < files.length; i++ ) {
				Bookmark bmk = createBookmark( files[i] );
				if( bmk == null ){ continue; }
				mBookmarks.add( bmk );
				// Bookmarks are grouped by issue id only. The first file seen for an issue sets
				// the group id and release date of its DocBookmarks.
				DocBookmarks docb = this.mBookmarksByDoc.get( bmk.getIssueId() );
				if( docb == null ) { 
					docb = new DocBookmarks( this, bmk.getGroupId(), bmk.getIssueId(), bmk.getReleaseDate() );
					this.mBookmarksByDoc.put( bmk.getIssueId(), docb );
				}
				docb.addBookmark( bmk );
			}
			
			result = true;
		} catch( Throwable t ) {
		}
		return result;
	}

	/**
	 * Loads bookmarks of all supported types for a single doc, identified by
	 * its file name preffix ( see genFileNamePreffixForDoc ).
	 * @return DocBookmarks for the doc or null if loading failed
	 */
	public DocBookmarks loadDocData( String docPreffix ) {
		try {
			// Reverses genFileNamePreffixForDoc: after the type char, the first three "_" fields
			// are the base-36 group id, issue id and release date.
			String[] parts = docPreffix.substring(1).split("_");
			int groupId = Integer.parseInt( parts[0], Character.MAX_RADIX );
			int issueId = Integer.parseInt( parts[1], Character.MAX_RADIX );
			Date releaseDate = new Date( Long.parseLong( parts[2], Character.MAX_RADIX ) );
			DocBookmarks docb = new DocBookmarks( this, groupId, issueId, releaseDate );
			final String[] preffixes = getPossiblePreffixesForDocBookmarks( docPreffix );
			File[] files = mDir.listFiles( new FilenameFilter() {
				@Override
				public boolean accept( File dir, String name ) {
					for( int i = 0; i < preffixes.length; i++ ){
						if( name.startsWith( preffixes[i] ) ) return true;
					}
					return false;
				}
			});
			for( int i = 0; i < files.length; i++ ) {
				Bookmark bmk = createBookmark( files[i] );
				if( bmk == null ){ continue; }
				if( bmk.getType() == BookmarksManager.BASIC_BOOKMARK_TYPE ) {
					docb.bookmarks.add( bmk );
					// Screen cuts are listed but do not mark their page as bookmarked.
					if( ! bmk.isScreenCut() ){
						docb.pageIndices.add( bmk.getPageIdx() );
					}
				} else {
					((LinkedList) docb.bookmarksByType.get( bmk.getType() )).add( bmk );
				}
			}
			return docb;
		} catch( Throwable t ) {
			return null;
		}
	}

	protected Bookmark createBookmark( File f ) {
		try {
			// The first char of the file name picks the type. A custom class needs a public (File,
			// BookmarksManager) constructor. A file whose char is not registered yields null and
			// is skipped.
			char c = f.getName().charAt( 0 );
			if( c != BookmarksManager.BASIC_BOOKMARK_TYPE ) {
				Class<? extends Bookmark> clazz = mCustomTypes.get(c);
				Bookmark b = clazz.getConstructor(File.class,BookmarksManager.class).newInstance( f, this );
				return b;
			} else {
				return new BasicBookmark( f, this );
			}
		} catch( Throwable t ) {
		}
		return null;
	}
	
	//Getters 
	
	public List<Bookmark> getAllBookmarks() {
		return this.mBookmarks;
	}
	
	/**
	 * screencuts mixed with other type bookmarks
	 */
	public Map<Integer,DocBookmarks> getAllBookmarksByDocId() {
		return this.mBookmarksByDoc;
	}
	
	public DocBookmarks getBookmarksByDocId( int issueId ) {
		return this.mBookmarksByDoc.get( (Integer) issueId);
	}
	
	public static char[] getSupportedBookmarkTypes() {
		// Built once and cached. Custom types added after the first call are not listed, and
		// DocBookmarks builds its per-type lists from this array.
		if( BookmarksManager.mSupportedTypes == null ){
			BookmarksManager.mSupportedTypes = new char[ mCustomTypes.size()+1 ]; //custom ones + basic
			mSupportedTypes[0] = BookmarksManager.BASIC_BOOKMARK_TYPE;
			Enumeration<Character> enu = mCustomTypes.keys(); 
			int i = 1;
			while( enu.hasMoreElements() ){
				mSupportedTypes[i] = (Character) enu.nextElement();
				i++;				
			}
		}		
		return BookmarksManager.mSupportedTypes;
	}
	
	/**
     * screen cuts has slightly different format ( + ts ),
     * to distinguish from regular bookmarks 
     * @param groupId 
     * @param issueId
     * @param releaseDate
     * @param pageIndex
     */
	public Bookmark putScreenCut( Bitmap bmp, int groupId, int issueId, long releaseDate, int pageIndex ){
		Bookmark b = putBookmark( bmp, genScreenCutFileName( groupId, issueId, releaseDate, pageIndex ) );
		if( b != null ) b.mIsScreenCut = true;
		return b;
	}

	/**
	 * removes underlying file used to store the bookmark from a disk,
	 * doesn't remove bookmark from DocBookmarks, manager should be instructed to save
	 * the state of container (  everything for the doc and book )
	 * @param b
	 */
	public boolean removeBookmark( Bookmark b ) {
		try {
			// Only the file is deleted. In-memory lists are left to the caller.
			return b.mFile.delete();		
		} catch( Throwable t ) {
			return false;
		}
	}

	/**
	 * Removes doc bookmarks from Bookmarks list and all underlying
	 * files on disk, also removes DocBookmarks from a Map of bookmarks by
	 * document ids.
	 * @param id - issue id, also known as "document" id
	 * 
	 * @return true if bookmarks for such a doc ( corresponding to docId ) was found and deleted from disk.
	 */
	public boolean removeBookmarksForDoc(int id) {
		DocBookmarks b = this.mBookmarksByDoc.get((Integer)id);
		if( b == null ) return false;
		for( Bookmark gb : b.getBookmarks() ){
			this.mBookmarks.remove(gb);
			this.removeBookmark(gb);			
		}
		mBookmarksByDoc.remove((Integer)id);
		return true;
	}
	
	public void save() {
		
	}

	/**
	 * Holds at most MAX_LOADED_BITMAP_COUNT bookmarks, most recent first. Moving an existing entry
	 * to the front never evicts. Only a new entry past the limit frees the bitmap of the least
	 * recently used one.
	 */
	synchronized void markRecentlyUsed(Bookmark b) {
		boolean exists = mList.remove(b);
		mList.addFirst(b);
		if( ! exists ) {
			if( this.mList.size() > BookmarksManager.MAX_LOADED_BITMAP_COUNT ) {
				Bookmark rb = mList.removeLast();
				rb.freeBitmap();
			}			
		}
	}
	
}
