package com.obnomex.util.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obnomex.events.EvReceiver;

/**
 * Puts an image's bitmap into an ImageView once the image's load event arrives, then unregisters.
 */
public class ImageViewSetter implements EvReceiver {

	private final Image mImage;
	private final ImageView mImageView;

	public ImageViewSetter(Image image, ImageView imageView) {
		mImage = image;
		mImageView = imageView;
	}

	@Override
	public boolean uiEvent(String eventName, Object data) {
		if (data != mImage) return true;
		Bitmap b = mImage.getBitmap();
		if (b != null) {
			mImageView.setImageBitmap(b);
			mImageView.postInvalidateDelayed(200);
		}
		return false;
	}
}
