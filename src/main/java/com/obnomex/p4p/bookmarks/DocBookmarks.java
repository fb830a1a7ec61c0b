package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DocBookmarks {
	
	BookmarksManager manager;
	Date releaseDate;
	LinkedList bookmarks = new LinkedList();
	Hashtable bookmarksByType = new Hashtable();
	HashSet pageIndices = new HashSet();
	int issueId;
	int groupId;
	
	
	/**
	 * this is basic bookmark PUT method which also saves data, invoking
	 * BookmarkManager putBookmark(Bitmap, ... )
	 * 
	 * @param bmp - bitmap that has to be saved as an image on disk, for UI screen cuts or preview
	 * @param pIndex - page index to be bookmarked in the bound to doc
	 */
	public Bookmark putBookmark( Bitmap bmp, int pIndex ) {
		Bookmark b = manager.putBookmark( bmp, groupId, issueId, this.releaseDate.getTime(), pIndex );
		if( b != null ) {
			// pageIndices is a set, so bookmarking the same page twice keeps a single index.
			this.pageIndices.add( (Integer) pIndex);			
			this.bookmarks.add( b );
			this.manager.save();
			return b;
		} else {
			return null;
		}
	}
	
	/**
	 * this is basic bookmark REMOVE method which also saves data and  
	 * invokes BookmarkManager removeBookmark(Bookmark )
	 * 
	 * @param pIndex - page index whose bookmarks ( not screen cuts ) are removed
	 */
	public void removeBookmark( int pIndex ) {
		// Clears the page flag, then deletes only that page's non-screen-cut bookmarks. Screen
		// cuts of the page stay.
		this.pageIndices.remove((Integer)pIndex);
		Iterator iter = this.bookmarks.iterator();
		while( iter.hasNext() ){
			Bookmark b = (Bookmark) iter.next();
			if( b.getPageIdx() == pIndex && ! b.isScreenCut() ) {
				manager.removeBookmark(b);
				iter.remove();
			}
		}
		manager.save();
	}
	
	/**
	 * @param pIndex - page index to check
	 */
	public boolean hasBookmark( int pIndex ) {
		return this.pageIndices.contains( (Integer) pIndex);
	}
	
	/**
	 * this is a custom bookmark PUT method which also saves data and invokes 
	 * BookmarksManager putCustomBookmark( ) 
	 * @param b
	 */
	public void putBookmark( Bookmark b, int id, int pageIdx ){
		manager.putCustomBookmark( b, id, this.groupId, this.issueId, this.releaseDate.getTime(), pageIdx );
		// Custom bookmarks go only into their type list, not into bookmarks or pageIndices.
		LinkedList lst =(LinkedList) this.bookmarksByType.get( b.getType() );
		lst.add( b );
	}
	
	/**
	 * this is a custom bookmark REMOVE method which also saves data and invokes 
	 * BookmarksManager removeBookmark( ) 

	 * @param b
	 */
	public void removeBookmark( Bookmark b ){ 
		removeFromManager( b );
		this.bookmarks.remove( b );
		LinkedList lst = (LinkedList) this.bookmarksByType.get( b.getType() );
		lst.remove(b);
	}
	
	public void removeFromManager(Bookmark b) {
		manager.removeBookmark( b );
		manager.save();	
	}
	
	public DocBookmarks( BookmarksManager manager, int groupId, int issueId, Date releaseDate ) {
		this.manager = manager;
		this.groupId = groupId;
		this.issueId = issueId;
		this.releaseDate = releaseDate;
		char[] types = BookmarksManager.getSupportedBookmarkTypes();
		for( int i = 0; i < types.length; i++ ){
			// One list per type known at construction time. Custom types must be registered before
			// this runs, or putBookmark(Bookmark, ...) and getBookmarksByType find no list for
			// them.
			this.bookmarksByType.put( types[i], new LinkedList() );
		}
	}	
	
	public void addBookmark( Bookmark b ) {
		if( ! b.isScreenCut() ){
			this.pageIndices.add( (Integer)(int)b.getPageIdx() );
		}
		// Inserted at the head, while the put methods append.
		this.bookmarks.add(0, b);
		manager.save();
	}
	
	/**
	 * 
	 * @return list of ALL BOOKMARKS corresponding to a some doc, such as -screencuts/customs etc 
	 */
	public List<Bookmark> getBookmarks() {
		return this.bookmarks;
	}
	
	public List<Bookmark> getBookmarksByType( char type ) {
		return  (LinkedList) this.bookmarksByType.get(type);
	}
	
	public List<Bookmark> getBookmarksForPage( int pIndex ) {
		Iterator iter = this.bookmarks.iterator();
		List<Bookmark> l = new ArrayList<Bookmark>();
		while( iter.hasNext() ) {
			Bookmark b = (Bookmark) iter.next();
			if( b.getPageIdx() == pIndex ){
				l.add(b);
			}
		}
		// Returns null, not an empty list, when the page has nothing. Screen cuts of the page are
		// included.
		return l.isEmpty() ? null : l; 
	}	
	
	public boolean hasBookmark( char type, int id ) {
		return this.getBookmarkById(type, id) != null;
	}

	/**
	 * Returns bookmark with exact id or null by searching within bookmarks of a specified type.
	 * @param type type of bookmark for which to use "_id"
	 * @param _id given to a bookmark by custom id instance field or from file name
	 * @return Bookmark instance or null 
	 */
	public Bookmark getBookmarkById( char type, int _id ) {
		List<Bookmark> b =  this.getBookmarksByType(type);
		if( b == null ) return null;
		Iterator i = b.iterator();
		while( i.hasNext() ) {
			Bookmark bb = (Bookmark) i.next();
			if( bb.getId() == _id ) return bb;
		}
		return null;
	}
	
	public int getGroupId() {
		return groupId;
	}
	
	public int getIssueId() {
		return this.issueId;
	}

	public Date getReleaseDate(){
		return this.releaseDate;
	}

	/**
	 * @param b - screen cut image
	 */
	public Bookmark putScreenCutBookmark(Bitmap b, int pIndex) {
		Bookmark bmk = manager.putScreenCut( b, groupId, issueId, this.releaseDate.getTime(), pIndex );
		if( bmk != null ) {
			// pageIndices is left alone, so hasBookmark stays false for a page that has only
			// screen cuts.
			this.bookmarks.add( bmk );
			manager.save();
			return bmk;
		} else {
			return null;
		}
	}
	
}
