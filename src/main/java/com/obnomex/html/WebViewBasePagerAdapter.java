package com.obnomex.html;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Base class implementation for an adapter that works with WebViews. It utilises a cache of recycled WebView objects, rather than creating WebViews as necessary.
 * Implement whatever you need to for your given purpose:
 * -- loadContentToView( View v, int itemIndex )
 */


public abstract class WebViewBasePagerAdapter extends PagerAdapter implements HtmlPagerAdapter {

	/**
	 * Used to set an adapter in "looped" mode, i.e. going from 1-N, then back to 1-N :)
	 */
	private boolean mLooped;
	
	/**
	 * Logging
	 */
	private static final String TAG = WebViewBasePagerAdapter.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * URL of the empty page
	 */
	public static final String EMPTY_PAGE_LOADED_URL = "about:blank";

	/**
	 * Basic view holder
	 */
    protected class VisibleView {
    	protected VisibleView( View v, int pageIdx ) {
    		view = v;
    		this.pageIdx = pageIdx;
    	}
    	
    	View view;
    	int pageIdx;

		public int getPageIdx() {
			return pageIdx;
		}

		public View getView() {
			return view;
		}
		
	    @Override
	    public boolean equals( Object other ) {
	    	// Equality is by view identity only, so pageIdx never matters to mVisibleViews. A
	    	// VisibleView also equals its bare View, but not the reverse.
	    	if( other instanceof VisibleView && view != null ) {
	    		return view == ((VisibleView)other).view;
	    	} else if( other instanceof View ) {
	    		return view == other;
	    	} 
	    	return false;
	    }
	    
	    @Override
	    public int hashCode() {
	    	 // view must be non-null before a VisibleView goes into a HashSet, or this throws.
	    	 return view.hashCode();
	    }
    }

	/**
	 * Cache of recycled views
	 */
    protected Queue< View > mViewCache = new LinkedList< View >();
    
    /**
     * Holds all currently-instantiated views, so they can be immediately refreshed on request!
     */
    protected Set< VisibleView > mVisibleViews = new HashSet< VisibleView >();
    
	/**
	 * Used to keep track of the current view
	 */
    protected VisibleView mCurrView;
    
	/**
	 * The ViewPager that this adapter is attached to
	 */
    protected ViewPager mPager;
    
    /**
     * When false, dettach keeps nothing, and every view is rebuilt on the next instantiate.
     */
    protected boolean mRetainWebViewScrollIfPossible = true; 
	protected VisibleView mOnDetachedView;
	
	/**
	 * -1 means no position has been requested yet.
	 */
	protected int mAttachRequestedPosition = -1;
	protected boolean mAttachRequestedPositionAchieved = false;
	
	private HtmlInterface mHtmlInterface;
    
	public WebViewBasePagerAdapter(HtmlInterface htmlInterface, boolean isInLoopMode ) {
		mLooped = isInLoopMode;
		mHtmlInterface = htmlInterface;
	}
	
    /**
     * Attaches this adapter to theViewPager and registers it as the pager's OnPageChangeListener
     * @param theViewPager Your ViewPager
     * @param pageNum The intial page to set the pager to
     */
    @Override
    public final void attach( ViewPager theViewPager, int pageNum ) {
		mPager = theViewPager;
		mAttachRequestedPosition = pageNum;
		mAttachRequestedPositionAchieved = false;
		
		// Unhooks the adapter being replaced so it stops receiving page-change events once this
		// one is installed.
		if( mPager.getAdapter() instanceof ViewPager.OnPageChangeListener ) {
			mPager.removeOnPageChangeListener( (ViewPager.OnPageChangeListener) mPager.getAdapter() );
		}
		
		mPager.setAdapter( this );
		theViewPager.addOnPageChangeListener( this );

		// With a single page, position 0 is the only item, so there is nothing to select.
		if( getCount() > 1 ) {
			/**
			 * Iff > 1 pages, then set the ViewPager to the proper position
			 */
			theViewPager.setCurrentItem( ( mLooped ? pageNum + getPageCount() * LOOP_START : pageNum ) );
		}
    }
    
    /**
     * Direct children are checked before any nested group, so the shallowest WebView wins. Returns
     * null if there is none.
     */
    public static WebView findWebView( View v ) {
		if( v instanceof WebView ) {
			return (WebView) v;
		} else if( v instanceof ViewGroup ) {
			ViewGroup ll = (ViewGroup) v;
			
			for( int i = 0; i < ll.getChildCount(); i++ ) {
				if( ll.getChildAt( i ) instanceof WebView ) {
					return (WebView) ll.getChildAt( i );
				}
			}
			
			for( int i = 0; i < ll.getChildCount(); i++ ) {
				if( ll.getChildAt( i ) instanceof ViewGroup ) {
					WebView found = findWebView( (ViewGroup) ll.getChildAt( i ) );
					if( found != null ) {
						return found;
					}
				}
			}
		}
		return null;
    }

    /**
     * Looped mode multiplies the page count by LOOP_COUNT and starts in block LOOP_START, so the
     * user can scroll about fifty full loops either way. With 3 pages, getCount() is 300 and
     * attach(pager, 1) selects item 151.
     */
    private static final int LOOP_START = 50, LOOP_COUNT = 100;

    /**
     * In looped mode, returns a multiple of the page count so the pager can be scrolled seemingly endlessly
     */
    @Override
	public final int getCount() {
		// With 0 or 1 pages nothing is multiplied, so looping is off and onPageSelected never
		// jumps.
		return mLooped ? (getPageCount() > 1 ? getPageCount() * LOOP_COUNT : getPageCount() ) : getPageCount();
	}

	@Override
	public boolean isViewFromObject( View v, Object ob ) {
		return v == ob;
	}
	
	/**
	 * Used to fire the pager when it has reached a point where it can/should loop back to the start
	 */
	private boolean mFireScrollLoop = true;
	private float mPrevScrollOffset = 0f; 
	
	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
		
		if( mLooped ) {
			// A previous offset of 0 means the pager was at rest, so the first scroll event after
			// a settle counts as neither forward nor backward.
			boolean scrolledForward = mPrevScrollOffset != 0f && mPrevScrollOffset < positionOffset;
			boolean scrolledBackward = mPrevScrollOffset != 0f && mPrevScrollOffset > positionOffset;
			
			// Position LOOP_START * pageCount - 1 is the last page of the block before the start
			// block. An offset between .5 and .8 while moving backward means the user has dragged
			// more than halfway out of the start block.
			if( position == ( LOOP_START * getPageCount() ) - 1 && positionOffset < .8f && positionOffset > .5f ) {
				if( scrolledBackward ) {
					if( mFireScrollLoop ) {
						onLoopBack( false );
					}
					mFireScrollLoop = false;
				}
			} else if( position == ( LOOP_START * getPageCount() ) + getPageCount() - 1 && positionOffset > .2f && positionOffset < .5f ) {
				if( scrolledForward ) {
					if( mFireScrollLoop ) {
						onLoopForward( false );
					}
					mFireScrollLoop = false;
				}
			}
			mPrevScrollOffset = positionOffset;
			
			/**
			 * If scrolling in either direction, and the position is almost to the next or prev page, then enable the loop scroll
			 */
			if(( positionOffset > .8f && scrolledForward ) 
			|| ( positionOffset < .2f && scrolledBackward ) ) {
				// The loop callbacks are re-armed only once a drag nearly reaches the next or
				// previous page, so each crossing fires onLoopBack or onLoopForward once.
				mFireScrollLoop = true;
			}
		}
	}
	
	@Override
	public void onPageSelected( int position ) {

		if( mLooped ) {
			if( position == 0 ) {
				// Both jumps land on the same page index without animation. Item 0 and LOOP_START
				// * p are both page 0, and item 100p - 1 and LOOP_START * p - 1 are both page p -
				// 1.
				mPager.setCurrentItem( LOOP_START * getPageCount(), false );
			} else if( position == getCount() -1  ) {
				mPager.setCurrentItem( ( LOOP_START * getPageCount() ) - 1, false );
			} else if( position == LOOP_START * getPageCount() - 1 ) {
				// These are the pages just outside the start block. Settling on one reports a snap
				// loop.
				onLoopBack( true );
			} else if( position == LOOP_START * getPageCount() + getPageCount() ) {
				onLoopForward( true );
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged( int state ) {
	}
	
	public void onLoopForward( boolean trueSnapFalseScroll ) {
		Log.i( TAG, "onLoopForward( " + trueSnapFalseScroll + " )" );
	}
	
	public void onLoopBack( boolean trueSnapFalseScroll ) {
		Log.i( TAG, "onLoopBack( " + trueSnapFalseScroll + " )" );
	}	
	
	/**
	 * Abstract method that is used to load the content for each view as it is instantiated
	 * @param view The view. Is guaranteed non-null!
	 * @param position The position
	 */
	protected abstract void loadContentToView( View view, int position );

	public abstract class ViewOp {
		public abstract void doFor( VisibleView vv, boolean isCurrent );
	}
	
	/**
	 * Perform request on views that are currently visible
	 * @param op
	 */
	public void requestOpForVisibleViews( ViewOp op ) {
		if( op == null ) {
			return;
		}

		for( VisibleView v : mVisibleViews ) {
			// mCurrView is set by setPrimaryItem. Calling this before the first primary item has
			// been set throws.
			op.doFor( v, v.view == mCurrView.view );
		}
	}
	
	/**
	 * Reloads the content on all currently instantiated views. Only useful in specific scenarios, so is available via call only.
	 */
	@Override
	public void requestReloadVisiblePages() {
		for( VisibleView v : mVisibleViews ) {
			loadContentToView( v.view, v.pageIdx );
		}	
	}
	
	/**
	 * Called instead of the regular recycling for items reported by #isCustomItem
	 * @param container
	 * @param position
	 * @param object
	 */
	public void destroyCustomItem( ViewGroup container, int position, Object object ) {
		
	}
	
	/**
	 * Return true iff you wish the item to be created and destroyed by the custom methods, not by the regular cache
	 * @param v
	 * @param position
	 * @return
	 */
	public boolean isCustomItem( View v, int position ) {
		return false;
	}
	
	/**
	 * Creates the object for a custom item
	 * @param container
	 * @param position
	 * @return
	 */
	public Object instantiateCustomItem( ViewGroup container, int position ) {
		View v = new View( container.getContext() );
		return v;
	}
	
	@Override
	public void destroyItem( ViewGroup container, int position, Object object ) {	
		View v = (View)object;
		
		// The modulo turns a looped pager position into a page index, which requires
		// getPageCount() > 0.
		if( isCustomItem( v, position % getPageCount() )) {
			destroyCustomItem( container, position % getPageCount(), object );
			return;
		}
		
		container.removeView( v );
		
		// The view kept by dettach is taken out of the container but is neither blanked nor
		// cached, so it keeps its loaded page and scroll for instantiateItem.
		if( mOnDetachedView != null && mOnDetachedView.getView() == v ) {
			return;
		}
		
		// A fresh holder with the raw position still removes the stored entry, because equality
		// ignores pageIdx.
		mVisibleViews.remove( new VisibleView( v, position ) );
		
		WebView wv = findWebView( v );
		if( wv != null ) {
			// The page is blanked so a recycled WebView does not flash the old content when it is
			// reused.
			wv.stopLoading();
			wv.loadUrl( "about:blank" );
		}
		
		v.destroyDrawingCache();
		
		/**
		 * Blank out and recycle view
		 */
		ViewPager.LayoutParams blank = createBlankLayoutParams();
		// Resets layout and transforms so the next page shown in this view does not inherit the
		// offset or fade of its old position.
		v.setLayoutParams( blank );
		v.setTranslationX( 0f );
		v.setTranslationY( 0f );
		v.setTranslationZ( 0f );
		v.setAlpha( 1f );
		
		mViewCache.offer( v );
	}

	protected ViewPager.LayoutParams createBlankLayoutParams() {
		ViewPager.LayoutParams blank = new ViewPager.LayoutParams();
		blank.width = ViewGroup.LayoutParams.MATCH_PARENT;
		blank.height = ViewGroup.LayoutParams.MATCH_PARENT;
		blank.isDecor = false;
		blank.gravity = Gravity.CENTER;
		return blank;
	}
	
	@Override
	public void setPrimaryItem( ViewGroup container, int position, Object object ) {
		super.setPrimaryItem( container, position, object );
		mCurrView = new VisibleView( (View)object, position );

		/**
		 * This method is also called during transitions and NOT only after them, so the redraw is requested on a delay
		 */ 
		
		( (View)object ).postInvalidateDelayed( 80 );
		container.postInvalidateDelayed( 100 );
		
		if( position % getPageCount() == mAttachRequestedPosition ) {
			mAttachRequestedPositionAchieved = true;
		}
	}
	
    @SuppressLint("SetJavaScriptEnabled")
    protected View createAndConfigureView( ViewGroup container ) {

		View v;
		WebView browser = new WebView( container.getContext() );
		v = browser;

		browser.getSettings().setJavaScriptEnabled( true );
		browser.getSettings().setAllowFileAccess( true );
		
		return v;
    }
    
    private WebViewTouchListener mWebViewClickOnTouchListener;
    
	/**
	 * Attaches a listener to the WebView that reports clicks via #onWebViewClick.
	 * It is IMMENSLY important to note that this Listener DOES NOT consume the event! It merely reports the object was clicked!
	 * @param wv
	 */
	protected void attachWebViewClickOnTouchListener( WebView wv ) {
		if( mWebViewClickOnTouchListener == null ) {
			mWebViewClickOnTouchListener = new WebViewTouchListener();
		}
		wv.setOnTouchListener( mWebViewClickOnTouchListener );	
	}

	/**
	 * Reports a tap on UP unless movement passed the touch slop. Every branch returns false, so
	 * the WebView still gets every event and keeps scrolling.
	 */
	private class WebViewTouchListener implements View.OnTouchListener {
		
		private int touchState = STATE_UP;
		private static final int STATE_UP = 0, STATE_DOWN = 1, STATE_DRAG = 2, STATE_NONE = 3;
		
		float downX = 0f, downY = 0f;
		final float touchSlop;
		
		public WebViewTouchListener() {
			// Needs getHtmlInterface() and its activity to be non-null when the first WebView gets
			// the listener.
			touchSlop = ViewConfiguration.get( getHtmlInterface().getHtmlReaderActivity() ).getScaledTouchSlop();
		}
		
		@Override
		public boolean onTouch( View v, MotionEvent event ) {
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				if( touchState == STATE_UP ) {
					touchState = STATE_DOWN;
					return false;
				}
				
				touchState = STATE_DOWN;
				return false;
			case MotionEvent.ACTION_UP:
				if( touchState != STATE_DRAG ) {
					touchState = STATE_UP;
					onWebViewClick();
					return false;
				} else if( touchState == STATE_DRAG ) {
					touchState = STATE_UP;
					return false;
				}
				touchState = STATE_NONE;
				return false;
			case MotionEvent.ACTION_MOVE:
				if( touchState == STATE_DOWN || touchState == STATE_DRAG ) {
					if( Math.abs( event.getX() - downX ) > touchSlop || Math.abs( event.getY() - downY ) > touchSlop ) {
						touchState = STATE_DRAG;
						return false;
					}
					return false;
				}
			}
			// CANCEL, pointer actions and a MOVE outside a touch all reset to STATE_NONE. A later
			// UP from STATE_NONE still reports a click.
			touchState = STATE_NONE;
			return false;
		}
	};

	protected void onWebViewClick() {}
	
	@Override
	public boolean speechEnabled( int position ) {
		return false;
	}

	@Override
	public boolean fontSizeAdjustEnabled( int position ) {
		return false;
	}

	@Override
	public int getFontSizeAdjustCurrLvl() {
		return 0;
	}

	@Override
	public int getFontSizeAdjustLvlCount() {
		return 0;
	}

	@Override
	public boolean incFontSize() {
		return false;
	}

	@Override
	public boolean decFontSize() {
		return false;
	}

	@Override
	public boolean printPageEnabled( int position ) {
		return false;
	}

	@Override
	public boolean printPage( int position ) {
		return false;
	}

	@Override
	public boolean sharePageEnabled( int position ) {
		return false;
	}

	@Override
	public boolean sharePage( int position ) {
		return false;
	}

	@Override
	public boolean bookmarksEnabled( int position ) {
		return false;
	}

	@Override
	public boolean isBookmarked( int position ) {
		return false;
	}

	@Override
	public void setBookmark( int position, boolean bookmarked ) {
		
	}

	@Override
	public int getCurrPageIdx() {
		// In looped mode, item 151 with 3 pages gives page 1.
		return mPager.getCurrentItem() % getPageCount();
	}

	public View getCurrentView() {
		return mCurrView.view;
	}
	
	/**
	 * Keeps the current view so it can be reused when the adapter is instantiated again
	 */
	@Override
	public void dettach( ViewPager theViewPager ) {
		if( mRetainWebViewScrollIfPossible ) {
			mOnDetachedView = mCurrView;
		}
	}
	
	@Override
	public void destroyCache() {
		// Errors are printed and swallowed, so teardown never throws to the caller. Views after a
		// failing one are left as they are.
		try {
			for( View v : mViewCache ) {
				WebView wv = findWebView( v );
				if( wv != null ) {
					wv.stopLoading();
					wv.onPause();
					wv.destroy();
				}
			}
		} catch( Throwable t ) {
			t.printStackTrace();
		}
	}
	
	@Override
	public final Object instantiateItem( ViewGroup container, int position ) {
		View v = null;

		// v is always null here, so isCustomItem must decide from the position alone.
		if( isCustomItem( v, position % getPageCount() ) ) {
			return instantiateCustomItem( container, position % getPageCount() );
		}	
		
		// This compares against the raw pager position stored by setPrimaryItem. The kept view is
		// returned as-is, without reloading content.
		if( mOnDetachedView != null && mOnDetachedView.pageIdx == position ) {
			container.addView( mOnDetachedView.getView(), 0 );
			v = mOnDetachedView.getView();
			mOnDetachedView = null;
			return v;
		}

		if( mLooped ) {
			if( getCount() >= 2 ) {
				if( mViewCache.size() > 0 ) {
					// Layout params were replaced when the view was recycled, so a new layout pass
					// is requested.
					v = mViewCache.poll();
					v.requestLayout();
				}
				
				if( v == null ) {
					v = createAndConfigureView( container );
				}
				
				container.addView( v, 0 );
				loadContentToView( v, position % getPageCount() );
				mVisibleViews.add( new VisibleView( v, position % getPageCount() ) );
			} else {
				/**
				 * There's only one page, so just load it as is
				 */
				v = createAndConfigureView( container );
				container.addView( v, 0 );
				loadContentToView( v, position );
				mVisibleViews.add( new VisibleView( v, position ) );	
			}
		} else {
			/**
			 * Attempt to snag from the cache
			 */
			if( mViewCache.size() > 0 ) {
				v = mViewCache.poll();
			} else {
				v = createAndConfigureView( container );
			}

			/**
			 * Add View, load content, return
			 */
			container.addView( v, 0 );
			loadContentToView( v, position );

			v.postInvalidate();
			mVisibleViews.add( new VisibleView( v, position ) );
		}
		return v;
	}
	@Override
	public HtmlInterface getHtmlInterface() {
		return mHtmlInterface;
	}

	@Override
	public String getSpeechTextData(int position) {
		return null;
	}
}
