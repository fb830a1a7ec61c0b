/*
 * A pager page fragment that reads its position once from its arguments and fetches the matching
 * PdfViewPage from the reader activity, caching both. getPostion tells a FragmentStatePagerAdapter
 * whether this fragment still sits at that position in a given list. The selection, invalidate and
 * back-press hooks have empty bodies for subclasses to override.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment
{

  public final static String ARG_POSITION = "pageFragmentIdx";
  protected PdfViewPage mViewPage;
  /**
   * POSITION_NONE marks that the index has not been read yet.
   */
  private int mIdx = FragmentStatePagerAdapter.POSITION_NONE;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }


  public PageFragment() {
    setRetainInstance(false);
  }


  /**
   * If the arguments are missing or lack ARG_POSITION, the exception is caught and mIdx stays
   * POSITION_NONE, so the next call tries again.
   */
  public final int getPageFragmentIdx() {
    if (mIdx == FragmentStatePagerAdapter.POSITION_NONE) {
      try {
        int index = getArguments().getInt(PageFragment.ARG_POSITION,
          FragmentStatePagerAdapter.POSITION_NONE);
        mIdx = index;
        if (mIdx == FragmentStatePagerAdapter.POSITION_NONE) {
          throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
        }
      } catch (Throwable t) {
      }
    }
    return mIdx;
  }


  /**
   * Only a non-null result is cached; a null one is looked up again on every call.
   */
  public final PdfViewPage getViewPage() {
    if (mViewPage != null) {
      return mViewPage;
    }
    try {
      mViewPage = PdfReaderActivity.get().getViewPage(getPageFragmentIdx());
    } catch (Throwable t) {
      mViewPage = null;
    }
    return mViewPage;
  }

  @Override
  public String toString() {
    return "Fragment: " + getViewPage();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  public void onSelected(PageFragment fragment) {
  }

  public void onDeselected(PageFragment fragment) {
  }

  public void postInvalidate(int numberOfFramesToDelay) {
  }

  public boolean onBackPressed() {
    return false;
  }


  /**
   * Calling getViewPage here fills mIdx first. The result is UNCHANGED only when the same object
   * is found at exactly mIdx: with mIdx 2, a match at index 2 keeps the fragment, while a match at
   * 3 or no match returns NONE.
   */
  public int getPostion(List<PdfViewPage> pages) {
    if (getViewPage() == null) {
      return FragmentStatePagerAdapter.POSITION_NONE;
    }

    int fInd = -1;

    for (int i = 0; i < pages.size(); i++) {
      if (pages.get(i) == getViewPage()) {
        fInd = i;
        break;
      }
    }

    if (fInd != mIdx) {
      return FragmentStatePagerAdapter.POSITION_NONE;
    }

    if (fInd == -1) {
      return FragmentStatePagerAdapter.POSITION_NONE;
    }

    return FragmentStatePagerAdapter.POSITION_UNCHANGED;

  }
}
