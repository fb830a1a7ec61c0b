/*
 * Sets a thumb's bitmap on an ImageView through the view's message queue, holding both only weakly
 * while pending.
 */
package com.obnomex.util.thumbs;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class SetThumbBitmap implements Runnable 
{
	
	WeakReference viewRef;
	WeakReference thumbRef;
	
	public SetThumbBitmap(ImageView v, Thumb t) 
	{
		if ( v== null) return;
		
		viewRef = new WeakReference(v);
		
		thumbRef  = new WeakReference(t);
			
		v.post(this);
		
		v.postInvalidate();
	}

	public void run() 
	{
		ImageView v = (ImageView)viewRef.get();
		
		if (v == null) return;
		
		Thumb t = (Thumb)thumbRef.get();
		
		// A collected thumb clears the view's image.
		v.setImageBitmap(t==null ? null : t.getBitmap());
	}
}
