/*
 * Shows a row of page indicator views in a container. The constructor asks the delegate for one
 * view per position, adds each non-null view with this class as its click listener, and disables
 * the selected one while the rest stay enabled. gotoToNext, gotoToPrev and indicator clicks all
 * lead to select, which updates the enabled states and, when asked, reports the new position to
 * the delegate. With reverseOrder, position p sits at child index count - 1 - p, so the last child
 * stands for position 0.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helper class for rendering pagecontrol ".-..." from item views supplied by a delegate.
 */
public class PageControl implements View.OnClickListener
{
  //---------------------------------------------------------------------------------------------------------------------
  //DELEGATE
  public interface PageControlDelegate
  {
    /**
     * Called once per position during construction. Returning null leaves that position without a
     * view in the container.
     */
    public View onPageControlRequestItemView(int position);

    /**
     * Receives logical positions, already mapped back when the order is reversed, and is called
     * only when pushEvent is true.
     */
    public void onPageControlPageSelect(int position);
  }

  //---------------------------------------------------------------------------------------------------------------------
  //MEMBERS
  private PageControlDelegate mCtrl;
  private ViewGroup mContainer;

  /**
   * Fixed at construction; it bounds gotoToNext and the reverse mapping.
   */
  private int mCount;
  /**
   * A logical position, not a child index. The two differ when mReverseOrder is set.
   */
  private int mCurrSelected;
  private boolean mReverseOrder;

  //---------------------------------------------------------------------------------------------------------------------
  //INITS
  public PageControl(ViewGroup container, PageControlDelegate ctrl, int count)
  {
    this(container, ctrl, count, false);
  }

  public PageControl(ViewGroup container, PageControlDelegate ctrl, int count, boolean reverseOrder)
  {
    mContainer = container;
    mCtrl = ctrl;
    mReverseOrder = reverseOrder;

    //init members
    mCurrSelected = 0;
    mCount = count;

    //create views
    mContainer.removeAllViews();

    // Selection starts at position 0. With reverseOrder and a count of 5, that maps to child index
    // 4.
    int selectedIndex = mReverseOrder ? mCount - 1 - mCurrSelected : mCurrSelected;
    for (int i = 0; i < count; i++)
    {
      //request
      View view = mCtrl.onPageControlRequestItemView(i);
      if (view == null) continue;

      //set listener and add to view
      view.setOnClickListener(this);
      mContainer.addView(view);

      //set selected state
      if (i == selectedIndex)
      {
        // The disabled state marks the selected indicator, so indicator drawables can style it by
        // enabled state.
        view.setEnabled(false);
      }
      else
      {
        view.setEnabled(true);
      }
    }
  }

  //---------------------------------------------------------------------------------------------------------------------
  //GETTER
  public int getCount()
  {
    return mCount;
  }

  /**
   * Synchronized with the navigation methods so that a read does not interleave with a selection
   * change.
   */
  public synchronized int getSelected()
  {
    return mCurrSelected;
  }

  //---------------------------------------------------------------------------------------------------------------------
  //SETTER
  public synchronized boolean gotoToNext(boolean pushEvent)
  {
    //gotoo
    if (mCurrSelected < mCount - 1)
    {
      // At the last position nothing changes and false is returned. For example, with a count of
      // 4, position 3 cannot advance.
      select(mCurrSelected + 1, pushEvent);
      return true;
    }
    return false;
  }


  public synchronized boolean gotoToPrev(boolean pushEvent)
  {
    //gotoo
    if (mCurrSelected > 0)
    {
      // Position 0 has no previous page, so false is returned and the selection stays.
      select(mCurrSelected - 1, pushEvent);
      return true;
    }
    return false;
  }

  //---------------------------------------------------------------------------------------------------------------------
  //USER INTERACTION

  @Override
  public void onClick(View v)
  {
    // Finds the clicked view's child index and maps it back to a position. With reverseOrder in a
    // 5-item control, child 0 becomes position 4. The clicked position is always reported to the
    // delegate.
    for (int i = 0; i < mContainer.getChildCount(); i++)
    {
      if (mContainer.getChildAt(i) == v)
      {
        //notify ctrl
        if (mReverseOrder)
        {
          //inverse
          select(mCount - 1 - i, true);
        }
        else
        {
          //default
          select(i, true);
        }
        break;
      }
    }
  }


  //---------------------------------------------------------------------------------------------------------------------
  //HELPER
  public synchronized void select(int position, boolean pushEvent)
  {
    // A position outside 0 to count-1 is stored as given and leaves every indicator enabled,
    // because no child index matches it.
    mCurrSelected = position;

    //set new
    int selectedIndex = mReverseOrder ? mCount - 1 - position : position;

    for (int i = 0; i < mContainer.getChildCount(); i++)
    {
      //set old state
      if (i == selectedIndex)
      {
        mContainer.getChildAt(i).setEnabled(false);
      }
      else
      {
        mContainer.getChildAt(i).setEnabled(true);
      }
    }

    //notify ctrl
    if (pushEvent)
    {
      // Reports the logical position rather than the child index.
      mCtrl.onPageControlPageSelect(mCurrSelected);
    }
  }

  public void setVisibility(int visibility)
  {
    // Shows or hides the whole container, not single indicators.
    mContainer.setVisibility(visibility);
  }
}
