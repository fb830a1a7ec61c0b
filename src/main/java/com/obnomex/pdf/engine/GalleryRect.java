/*
 * Displays a media item's photos (one photo or a gallery) as a horizontal strip inside a
 * rectangle, either inline on the page area or fullscreen over the whole canvas. setMedia fills
 * parallel arrays of files, descriptions and titles. draw fits each tile bitmap into a slot of one
 * rect width and shifts the strip by mOffset. Scroll and fling handlers move mOffset and
 * mTargetOffset. Each frame draw eases mOffset toward the target and returns true while they
 * differ, so the caller keeps redrawing until the motion settles.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextImageRenderer;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
	
	private static final boolean DBG = false;


	/**
	 * Parallel per-photo arrays, all sized to the file count by setMedia. Description bitmaps are
	 * rendered lazily and cached until destroyCache.
	 */
	private PdfMedia.PdfMediaItem mMediaItem;
	private File[] mFiles = new File[0];
	private Bitmap[] mDescBitmaps = null;
	private String[] mDescriptions = new String[0];
	private String[] mTitles = new String[0];
	
	/**
	 * Scratch rects reused on every draw. mRect receives the photo destination, and mDescRect
	 * receives the caption destination below it.
	 */
	private RectF mRect = new RectF();
	private RectF mDescRect = new RectF();
	private RectF mTmpRect = new RectF();
	private Rect mTmpIntRect = new Rect();

	
	/**
	 * Item i sits at x = i * width() inside the strip, so mOffset is the strip's scroll position
	 * in pixels. mTargetOffset is the position mOffset eases toward.
	 */
	private int mCurrIdx = 0;
	private float mOffset = 0, mTargetOffset;
	
	private boolean mTouch = false;
	private boolean mFullscreen;
	
	private int mCloseBtnMargin;
	
	/**
	 * Set so the first draw snaps the offset to mCurrIdx, because width() is only known once draw
	 * has sized the rect.
	 */
	private boolean mAlignOffsetOnDraw = true;
	private int mMarginTop, mMarginBottom;
	
	private Bitmap mCloseBtnBitmap;
	private Bitmap[] mMediaIndicatorDots;
	

	Matrix transformMatrix = new Matrix();
	
	private static Paint mPaint;
	static Paint defaultPaint = new Paint();

	/**
	 * One shared slot across all instances, read and written through the static accessors below.
	 */
	private static GalleryRect mCurrActive = null;
	private int mLastW,mLastH;
	
	public GalleryRect(float left, float top, float right, float bottom, boolean fullscreen, PdfMedia.PdfMediaItem mediaItem) {
		super(left, top, right, bottom);
		mFullscreen = fullscreen;
		setMedia(mediaItem);

		mCloseBtnMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		mMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		mMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		
		mCloseBtnBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
		mMediaIndicatorDots = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mMediaItem);
	}
	
	public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem mediaItem) {
		super();
		mFullscreen = fullscreen;
		setMedia(mediaItem);
		
		mCloseBtnMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		mMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		mMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		
		mCloseBtnBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
		mMediaIndicatorDots = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mMediaItem);
	}
	
	public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem mediaItem, int currIdx) {
		super();
		mFullscreen = fullscreen;
		setMedia(mediaItem);
		
		// An out-of-range index is ignored, and the gallery opens on item 0.
		if(currIdx>=0 && currIdx<mFiles.length)mCurrIdx = currIdx;
		
		mCloseBtnMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
		mMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
		mMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
		
		mCloseBtnBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
		mMediaIndicatorDots = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mMediaItem);
	}
	
	
	public static GalleryRect getCurrActiveFullscreenGallery(){
		return mCurrActive;
	}
	public static void setActiveFullscreenGallery(GalleryRect tr){
		mCurrActive = tr;
	}
	
	
	
	/**
	 * The caption is rendered once, at the width of the photo rect passed in, then cached. A later
	 * size change reuses the old bitmap until destroyCache clears it. Returns null when the item
	 * has no description.
	 */
	private Bitmap getDescriptionBitmap(int idx,RectF usedRect){
		if(mDescBitmaps[idx]==null){
			if(mDescriptions[idx]!=null){
				TextImageRenderer tir = PdfReaderActivity.get().getPhotoDescriptionImageRenderer(mMediaItem);
				tir.setWidth((int)usedRect.width());
				mDescBitmaps[idx] = tir.createBitmapWithText(mDescriptions[idx]);
			}
		}
		return mDescBitmaps[idx];
	}
	
	/**
	 * Fits the bitmap into this rect with its aspect ratio kept, centers it, and moves it into
	 * slot idx. Example: a 400x300 rect and an 800x400 bitmap (ratio 2 > 1.33) fit by width,
	 * giving 400x200. The rect gets offY = 50 and offX = 0, and for idx 2 it is shifted 800 to the
	 * right.
	 */
	protected void adjustTileRectForBitmap(int idx,Bitmap b){
		if(((float)b.getWidth()/b.getHeight())>(width()/height())){
			mRect.set(left, top,  left+width(), top+((width() * b.getHeight())/b.getWidth()));
		}else{
			mRect.set(left, top,  left+((height() * b.getWidth())/b.getHeight()), top+height());
		}
		float offY = (height()-mRect.height())/2;
		float offX = Math.abs((mRect.width()-this.width())/2);
		mRect.offset(idx * width() + offX - 0.5f, offY - 0.5f);
	}
	/**
	 * Same fit as above, but for the photo stacked over its caption, with the caption scaled to
	 * the photo's width. Example: photo 800x600, caption 400x100, so the caption is 200 high and
	 * the box is 800x800. In a 400x300 rect the box fits by height to 300x300 at offX 50. The
	 * photo gets the top 300*600/800 = 225 and the caption the remaining 75.
	 */
	protected void adjustTileRectForBitmaps(int idx,Bitmap b,Bitmap d){
		int descBitmapRealHeight = (d.getHeight() * b.getWidth())/d.getWidth();
		mTmpRect.set(0, 0, b.getWidth(), b.getHeight()+descBitmapRealHeight);
		if((mTmpRect.width()/mTmpRect.height())>(width()/height())){
			mRect.set(left, top,  left+width(), top+((width() * mTmpRect.height())/mTmpRect.width()));
		}else{
			mRect.set(left, top,  left+((height() * mTmpRect.width())/mTmpRect.height()), top+height());
		}
		
		float offY = (height()-mRect.height())/2;
		float offX = Math.abs((mRect.width()-this.width())/2);
		mRect.offset(idx * width() + offX - 0.5f, offY - 0.5f);
		
		mDescRect.set(mRect);
		mDescRect.top = mRect.top + (mRect.height() * b.getHeight()/(b.getHeight()+descBitmapRealHeight));
		mRect.bottom = mDescRect.top ;
	}
	

	/**
	 * Recycles the cached captions and nulls their slots, so the next draw renders them again.
	 */
	public void destroyCache(){
		try{
			if(mDescBitmaps!=null){
				for(int i=0;i<mDescBitmaps.length;i++){
					Bitmap tmp = mDescBitmaps[i];
					if(tmp!=null){
						mDescBitmaps[i] = null;
						tmp.recycle();
					} 
				}
			}
		}catch(Throwable tr){}
	}

	public boolean draw(Canvas canvas,PdfView pdfView){

		canvas.save();

		boolean changed = false,rectChanged;
		// In fullscreen a resize is detected from the canvas size. The inline branch overrides
		// this by comparing against the page rect instead.
		if(mLastW!=canvas.getWidth() || mLastH!= canvas.getHeight()){
			rectChanged = true;
		}else rectChanged = false;
		
		//clipping
		if(mFullscreen){
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			set(canvas.getClipBounds());
			
			// Shrinking the fullscreen rect leaves top and bottom margins, and the page-indicator
			// dots are drawn inside the bottom margin.
			top+=mMarginTop;
			bottom-=mMarginBottom;
			
			canvas.drawARGB(100, 0, 0, 0);
		}else{
			// Compared before set(), so this still sees the previous size.
			rectChanged = !(mMediaItem.getLastOnPageRect().width()==width() && mMediaItem.getLastOnPageRect().height() == height());
			set(mMediaItem.getLastOnPageRect());
			canvas.clipRect(this);
		}
		
		mLastW = canvas.getWidth();
		mLastH = canvas.getHeight();
		
		if(mAlignOffsetOnDraw){
			mAlignOffsetOnDraw = false;
			mOffset = getOffsetForCurrItem();
			mTargetOffset = getOffsetForCurrItem();
		}
		
		if(mFiles!=null && mFiles.length!=0){
			
			// With a single file there is no strip, so nothing is translated and no dots are
			// drawn. A null tile means the bitmap is not available yet, and nothing is drawn this
			// frame.
			if(mFiles.length==1){
				PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(mFiles[0], mMediaItem.getRawPageIdx(), pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);
				if(tile!=null){
					adjustTileRectForBitmap(0, tile.getBitmap());
					Bitmap desc = getDescriptionBitmap(0,mRect);
					
					if(desc!=null && mFullscreen){
						adjustTileRectForBitmaps(0, tile.getBitmap(), desc);
						
						canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
						
						mTmpIntRect.set(0, 0, desc.getWidth(), desc.getHeight());
						canvas.drawBitmap(desc, mTmpIntRect, mDescRect, mPaint);
					}else{
						canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
					}

					//close button
					if(mFullscreen){
						canvas.drawBitmap(mCloseBtnBitmap, mRect.right-mCloseBtnMargin-mCloseBtnBitmap.getWidth(), mRect.top+mCloseBtnMargin, mPaint);
					}
					
				}
			}else{
				
				
				canvas.save();
				// The item nearest the current scroll position, clamped to a valid index. Only it
				// and its two neighbours are requested and drawn.
				int currItem = getMainItemForCurrOffset();

				if(currItem>=mFiles.length)currItem=mFiles.length-1;
				if(currItem<0)currItem = 0;
				
				// Recomputed every frame because width() can change. After a resize the offset
				// jumps straight to the target instead of animating.
				mTargetOffset = getOffsetForCurrItem();
				if(rectChanged){
					mOffset = mTargetOffset;
				}
				
				// Shifts slot positions (idx * width()) into view. The canvas is saved before this
				// so the dots below stay untranslated.
				canvas.translate(-mOffset, 0);
				
				//previous
				if(currItem>0){
					int idx = currItem-1;
					PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(mFiles[idx], mMediaItem.getRawPageIdx(), pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);
					if(tile!=null){
						adjustTileRectForBitmap(idx, tile.getBitmap());
						Bitmap desc = getDescriptionBitmap(idx,mRect);
						
						if(desc!=null && mFullscreen){
							adjustTileRectForBitmaps(idx, tile.getBitmap(), desc);

							canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
							
							mTmpIntRect.set(0, 0, desc.getWidth(), desc.getHeight());
							canvas.drawBitmap(desc, mTmpIntRect, mDescRect, mPaint);
						}else{
							canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
						}
						//close button
						if(mFullscreen){
							canvas.drawBitmap(mCloseBtnBitmap, mRect.right-mCloseBtnMargin-mCloseBtnBitmap.getWidth(), mRect.top+mCloseBtnMargin, mPaint);
						}
						
					}
				}
				//next
				if(currItem<mFiles.length-1){
					int idx = currItem+1;
					PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(mFiles[idx], mMediaItem.getRawPageIdx(), pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);
					if(tile!=null){
						adjustTileRectForBitmap(idx, tile.getBitmap());
						Bitmap desc = getDescriptionBitmap(idx,mRect);
						if(desc!=null && mFullscreen){
							adjustTileRectForBitmaps(idx, tile.getBitmap(), desc);
							canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
							
							mTmpIntRect.set(0, 0, desc.getWidth(), desc.getHeight());
							canvas.drawBitmap(desc, mTmpIntRect, mDescRect, mPaint);
						}else{
							canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
						}
						//close button
						if(mFullscreen){
							canvas.drawBitmap(mCloseBtnBitmap, mRect.right-mCloseBtnMargin-mCloseBtnBitmap.getWidth(), mRect.top+mCloseBtnMargin, mPaint);
						}
					}
				}
				//curr
				PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(mFiles[currItem], mMediaItem.getRawPageIdx(), pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);
				if(tile!=null){
					adjustTileRectForBitmap(currItem, tile.getBitmap());
					Bitmap desc = getDescriptionBitmap(currItem,mRect);
					if(desc!=null && mFullscreen){
						adjustTileRectForBitmaps(currItem, tile.getBitmap(), desc);
						
						canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
						
						mTmpIntRect.set(0, 0, desc.getWidth(), desc.getHeight());
						canvas.drawBitmap(desc, mTmpIntRect, mDescRect, mPaint);
					}else{
						canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
					}

					//close button
					if(mFullscreen){
						canvas.drawBitmap(mCloseBtnBitmap, mRect.right-mCloseBtnMargin-mCloseBtnBitmap.getWidth(), mRect.top+mCloseBtnMargin, mPaint);
					}
					
				}

				
				canvas.restore();
				
				
				//draw dots
				if(mFiles.length>1 && mFullscreen){
					int dotWidth = mMediaIndicatorDots[0].getWidth(), dotHeight = mMediaIndicatorDots[0].getHeight();
					int margin = mMarginBottom>>1;
					// Places the row of dots so its centre sits mid-way down the bottom margin
					// (bottom + mMarginBottom/2), with the row centred horizontally. Dot bitmap 1
					// marks currItem, and 0 marks the others.
					float top = bottom+margin-(dotHeight>>1), left = (width()-(mFiles.length*dotWidth + (mFiles.length-1)*margin))/2;
					
					for(int i=0;i<mFiles.length;i++){
						int idx = ((i==currItem)?1:0);
						
						canvas.drawBitmap(mMediaIndicatorDots[idx], left, top, mPaint);
						left+=dotWidth+margin;
					}
				}
				
			}
		}
		
		canvas.restore();
		
		changed = changed || mOffset!=mTargetOffset;
		
		//ease the offset towards the target when not touched
		if(!mTouch){
			float diff = (mTargetOffset-mOffset);
			mOffset += (diff*.2);
			if(Math.abs(diff)<width()*0.01) mOffset = mTargetOffset;
		}
		
		return changed;
	}
	

	

	public int getCurrIdx(){
		return mCurrIdx;
	}
	public PdfMedia.PdfMediaItem getMediaItem(){
		return mMediaItem;
	}
	public boolean isFullscreen(){
		return mFullscreen;
	}
	
	public void onAllTouchReleased(){
		mTouch = false;
	}
	
	
	/**
	 * Inline mode adds offX/offY to bring event coordinates into this rect's space. Fullscreen
	 * events are already in canvas space, so the offsets are zeroed. The tap is consumed whenever
	 * it lands inside the rect.
	 */
	public boolean onDoubleTap(float offX,float offY,MotionEvent e){//returns true if this was used, false for no
		if(mFullscreen){offX=offY=0;}
		if(contains(e.getX() + offX, e.getY() + offY)){
			
			return true;
		}else return false;
	}
	/**
	 * A leftward fling (negative velocity) advances one item and a rightward one goes back,
	 * stopping at the ends. Only the target is set, and draw animates toward it.
	 */
	public boolean onFling(float offX,float offY,MotionEvent e1,MotionEvent e2, float velocityX, float velocityY){
		if(mFullscreen){offX=offY=0;}
		if(contains(e1.getX() + offX, e1.getY() + offY)){
			if(velocityX<0 && mCurrIdx<mFiles.length-1){
				mCurrIdx++;
			}
			if(velocityX>0 && mCurrIdx>0){
				mCurrIdx--;
			}
			mTargetOffset = (mCurrIdx * width());
			return true;
		}else return false;
	}
	/**
	 * Dragging moves the offset directly and pauses the easing. It can overshoot by half a width
	 * past either end. Scrolling alone never changes mCurrIdx, so after release the strip eases
	 * back unless a fling changed the index.
	 */
	public boolean onScroll(float offX,float offY,MotionEvent e1,MotionEvent e2, float distanceX, float distanceY){
		if(mFullscreen){offX=offY=0;}
		

		if(contains(e1.getX() + offX, e1.getY() + offY)){
			mTouch = true;

			mOffset+=distanceX;
			if(mOffset>getMaxOffset()){
				mOffset = getMaxOffset();
			}
			if(mOffset<getMinOffset()){
				mOffset = getMinOffset();
			}
			return true;
		}else{
			return false;
		}
	}
	
	
	
	
	
	private float getOffsetForCurrItem(){
		return width() * mCurrIdx;
	}
	

	/**
	 * Rounds the offset to the nearest slot using a step of width()-1. Example: width 401 gives w
	 * = 400, and an offset of 650 gives 1 with remainder 250 > 200, so the result is 2. Negative
	 * offsets yield 0 or less and are clamped by the caller.
	 */
	private int getMainItemForCurrOffset(){
		int off = (int)mOffset,w = (int)width()-1;
		int currItem = off / w;
		if(off%w > (w>>1)) currItem++;
		return currItem;
	}
	private float getMaxOffset(){
		return (width() * (mFiles.length-1)) + width()*0.5f;
	}
	private float getMinOffset(){
		return -0.5f*width();
	}
	
	
	
	/**
	 * Equality is the identity of the media item plus the fullscreen flag, matching hashCode
	 * below.
	 */
	@Override
	public boolean equals(Object o){
		if(o!=null && o instanceof GalleryRect){
			GalleryRect pdfRect = (GalleryRect)o;
			return pdfRect.mMediaItem==mMediaItem && pdfRect.mFullscreen==mFullscreen && pdfRect.mMediaItem==mMediaItem;
		}else return false;
	}
	
	@Override
	public int hashCode(){
		return System.identityHashCode(mMediaItem) * 31 + (mFullscreen ? 1 : 0);
	}
	


	public boolean onSingleTapConfirmed( float offX, float offY, MotionEvent e) {
		
		return false;
	}
	
	public void setFullscreen(boolean ret){
		mFullscreen = ret;
	}
	/**
	 * A photo yields one-element arrays whose description and title stay null. A gallery with no
	 * files, or any other media type, leaves the previous arrays in place. System.arraycopy throws
	 * if a gallery has more descriptions or titles than files, and throws on a null array.
	 */
	public void setMedia(PdfMedia.PdfMediaItem media){
		mMediaItem = media;
		if(media instanceof PdfMedia.PdfPhoto){
			PdfMedia.PdfPhoto photo = (PdfMedia.PdfPhoto)media;
			mFiles = new File[1];
			mDescBitmaps = new Bitmap[1];
			mDescriptions = new String[1];
			mTitles = new String[1];
			mFiles[0] = photo.getPhotoFile();
		}else if(media instanceof PdfMedia.PdfGallery){
			PdfMedia.PdfGallery gallery = (PdfMedia.PdfGallery)media;
			File[] srcFiles = gallery.getPhotoFiles();
			if(srcFiles!=null){
				mFiles = new File[srcFiles.length];
				mDescBitmaps = new Bitmap[srcFiles.length];
				
				System.arraycopy(srcFiles, 0, mFiles, 0, srcFiles.length);
				mDescriptions = new String[srcFiles.length];
				System.arraycopy(gallery.getDescriptions(), 0, mDescriptions, 0, gallery.getDescriptions().length);
				mTitles = new String[srcFiles.length];
				System.arraycopy(gallery.getTitles(), 0, mTitles, 0, gallery.getTitles().length);
			}
		}
	}
	
	
	

}
