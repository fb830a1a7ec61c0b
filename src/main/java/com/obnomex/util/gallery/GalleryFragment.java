/*
 * Shows a swipeable picture gallery. Callers fill an ArgBundleBuilder with four parallel string
 * lists (file URI, number, credit, description) and set the built Bundle as this fragment's
 * arguments. onCreateView reads the lists back and attaches an Adapter to the ViewPager. For each
 * position, the Adapter hands the four strings at that index to
 * createGalleryPageFragmentWithArguments, which stores them in a GalleryPageFragment's arguments.
 * Subclasses can override createGalleryPageFragment to supply a different page fragment while
 * keeping that argument filling.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery slider fragment
 */
public class GalleryFragment extends Fragment
{
  //--------------------------------------------------------------------------------------------------------------------
  // CONSTANTS
  public final static String ARG_URI_LIST = "galleryFileUriList";
  /**
   * Together with ARG_URI_LIST, these are the keys build() writes the lists under and onCreateView
   * reads them from, so both sides must use the same constants.
   */
  public final static String ARG_NUMBER_LIST = "galleryItemNumberList";
  public final static String ARG_CREDIT_LIST = "galleryCreditList";
  public final static String ARG_DESCRIPTION_LIST = "galleryDescriptionList";

  public final static String EV_GALLERY_PAGE_SELECTED = "evGalleryPageSelected";

  //--------------------------------------------------------------------------------------------------------------------
  // MEMBERS
  protected List<String> mFileUris;
  /**
   * Parallel to mFileUris: index i of each list describes the same picture, and getItem reads all
   * four at one position.
   */
  protected List<String> mNumberStrings;
  protected List<String> mCreditStrings;
  protected List<String> mDescriptionStrings;
  /**
   * Found in onCreateView and given a new Adapter each time the view is created.
   */
  protected ViewPager mPager;

  //--------------------------------------------------------------------------------------------------------------------
  // ARGS BUNDLE BUILDER
  public static class ArgBundleBuilder
  {
    /**
     * Declared as ArrayList because Bundle.putStringArrayList takes that type.
     */
    protected ArrayList<String> mFileUris;
    protected ArrayList<String> mNumberStrings;
    protected ArrayList<String> mCreditStrings;
    protected ArrayList<String> mDescriptionStrings;

    /**
     * Instances are normally obtained through newArgBundleBuilder.
     */
    protected ArgBundleBuilder()
    {
      mFileUris = new ArrayList<>();
      mNumberStrings = new ArrayList<>();
      mCreditStrings = new ArrayList<>();
      mDescriptionStrings = new ArrayList<>();
    }

    /**
     * Adds empty strings for number, credit and description, so all four lists grow together and
     * stay index-aligned.
     */
    public ArgBundleBuilder addPicture(String pictureFileUri)
    {
      mFileUris.add(pictureFileUri);
      mNumberStrings.add("");
      mCreditStrings.add("");
      mDescriptionStrings.add("");

      return this;
    }

    /**
     * A null number, credit or description is stored as an empty string, while the URI is stored
     * as given.
     */
    public ArgBundleBuilder addPicture(String pictureFileUri, String number, String credit, String description)
    {
      mFileUris.add(pictureFileUri);
      mNumberStrings.add(number != null ? number : "");
      mCreditStrings.add(credit != null ? credit : "");
      mDescriptionStrings.add(description != null ? description : "");

      return this;
    }

    /**
     * Call after all pictures are added. An empty builder yields four empty lists, which gives a
     * pager with zero pages.
     */
    public Bundle build()
    {
      Bundle bundle = new Bundle();

      bundle.putStringArrayList(ARG_URI_LIST, mFileUris);
      bundle.putStringArrayList(ARG_NUMBER_LIST, mNumberStrings);
      bundle.putStringArrayList(ARG_CREDIT_LIST, mCreditStrings);
      bundle.putStringArrayList(ARG_DESCRIPTION_LIST, mDescriptionStrings);

      return bundle;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // VIEWPAGER ADAPTER
  public class Adapter extends FragmentStatePagerAdapter
  {
    /**
     * Using the child fragment manager makes the page fragments belong to this fragment rather
     * than to its activity.
     */
    public Adapter()
    {
      super(getChildFragmentManager());
    }

    /**
     * The page count follows the URI list only; the builder keeps the other three lists the same
     * length.
     */
    @Override
    public int getCount()
    {
      return mFileUris.size();
    }

    /**
     * The pager calls this for positions 0 to getCount()-1. For example, position 2 builds a page
     * from the third entry of each list.
     */
    @Override
    public Fragment getItem(int position)
    {
      return createGalleryPageFragmentWithArguments(mFileUris.get(position), mNumberStrings.get(position), mCreditStrings.get(position), mDescriptionStrings.get(position));
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // STATIC INIT
  public static ArgBundleBuilder newArgBundleBuilder()
  {
    return new ArgBundleBuilder();
  }

  //--------------------------------------------------------------------------------------------------------------------
  // OVERRIDES
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);

    //handle arguments
    Bundle arguments = getArguments();

    // The arguments must already be set, normally from ArgBundleBuilder.build(). The lists are
    // re-read every time the view is created.
    mFileUris = arguments.getStringArrayList(ARG_URI_LIST);
    mNumberStrings = arguments.getStringArrayList(ARG_NUMBER_LIST);
    mCreditStrings = arguments.getStringArrayList(ARG_CREDIT_LIST);
    mDescriptionStrings = arguments.getStringArrayList(ARG_DESCRIPTION_LIST);

    //set up pager
    mPager = rootView.findViewById(R.id.galleryViewPager);
    // The adapter is set only after the lists are assigned, because getCount and getItem read
    // them.
    mPager.setAdapter(new Adapter());

    return rootView;
  }

  //--------------------------------------------------------------------------------------------------------------------
  // FACTORY METHODS
  public GalleryPageFragment createGalleryPageFragment()
  {
    // Override point: a subclass can return its own GalleryPageFragment type, which the method
    // below then fills with arguments.
    return new GalleryPageFragment();
  }

  public GalleryPageFragment createGalleryPageFragmentWithArguments(String imagePathUri, String number, String credit, String description)
  {
    GalleryPageFragment frag = this.createGalleryPageFragment();
    // Reuses any arguments the factory already set, so values a subclass placed there are kept
    // alongside the four page keys.
    Bundle args = frag.getArguments();
    if (args == null)
    {
      args = new Bundle();
    }

    // These per-page keys are separate from the ARG_ list keys used for the whole gallery.
    args.putString("galleryFileUri", imagePathUri);
    args.putString("galleryItemNumber", number);
    args.putString("galleryCredit", credit);
    args.putString("galleryDescription", description);

    frag.setArguments(args);

    return frag;

  }
}
