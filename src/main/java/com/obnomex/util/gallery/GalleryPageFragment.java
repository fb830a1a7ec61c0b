/*
 * Shows one gallery page: it inflates gallery_page_fragment, loads the picture from the file URI
 * argument with Glide, and fills the number, credit and description views from string arguments.
 * Each text view whose argument is null or empty is hidden. A fragment without arguments is read
 * as if it had an empty bundle, so the image is never loaded and all three texts are hidden.
 */
package com.obnomex.util.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.obnomex.p4plib.R;

/**
 * One page of the GalleryFragment: the picture from its file URI with its number, credit and
 * description (from the arguments GalleryFragment sets).
 */
public class GalleryPageFragment extends Fragment {

	/**
	 * Keys the arguments are read under; code building the arguments must use the same strings,
	 * since an unknown key reads as null and hides the view.
	 */
	private static final String ARG_FILE_URI = "galleryFileUri";
	private static final String ARG_NUMBER = "galleryItemNumber";
	private static final String ARG_CREDIT = "galleryCredit";
	private static final String ARG_DESCRIPTION = "galleryDescription";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery_page_fragment, container, false);
		// The empty-bundle fallback lets every lookup below return null instead of failing on
		// missing arguments.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();

		ImageView image = rootView.findViewById(R.id.galleryPageImage);
		String uri = args.getString(ARG_FILE_URI);
		if (uri != null) {
			// Without a URI no load is started, and the ImageView keeps whatever the layout gives
			// it.
			Glide.with(this).load(Uri.parse(uri)).into(image);
		}

		setTextOrHide((TextView) rootView.findViewById(R.id.galleryPageNumber), args.getString(ARG_NUMBER));
		setTextOrHide((TextView) rootView.findViewById(R.id.galleryPageCredit), args.getString(ARG_CREDIT));
		setTextOrHide((TextView) rootView.findViewById(R.id.galleryPageDescription), args.getString(ARG_DESCRIPTION));

		return rootView;
	}

	/**
	 * Null and empty text are treated alike; GONE rather than INVISIBLE removes the view from the
	 * layout so it leaves no gap.
	 */
	private static void setTextOrHide(TextView tv, String text) {
		if (text == null || text.length() == 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
	}
}
