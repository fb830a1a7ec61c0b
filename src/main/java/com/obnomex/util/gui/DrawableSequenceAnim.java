/*
 * Plays a frame animation on an ImageView by posting itself as a Runnable. play stores the target
 * and listener, resets the index and posts the first run. Each run shows the current drawable
 * resource, advances the index and reposts itself after mFrameTime. When the frames run out or the
 * view is gone, run calls endAnim, which notifies the listener. Frames can be given up front or
 * appended with addFrameDrawable, so one instance can be played again from the first frame.
 */
package com.obnomex.util.gui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Helper class for playing Drawable frames
 */
public class DrawableSequenceAnim implements Runnable
{
  //--------------------------------------------------------------------------------------------------------------------
  // CUSTOM INTREFACES
  public interface DrawableSequenceAnimListener
  {
    /**
     * target is null if the view was already collected when the animation ended.
     */
    public void onDrawableSequenceAnimEnded(DrawableSequenceAnim anim, ImageView target);
  }

  //--------------------------------------------------------------------------------------------------------------------
  // MEMBERS
  private int mFrameTime;
  /**
   * Weak references keep a posted frame from holding the view alive. The listener is held only
   * while the animation plays. Once the view is collected, the next run ends the animation.
   */
  private WeakReference<ImageView> mTarget;
  private WeakReference<DrawableSequenceAnimListener> mListener;
  /**
   * Cleared in endAnim before the callback, so after the end only the weak reference to the
   * listener remains.
   */
  private DrawableSequenceAnimListener mActiveListener;

  private ArrayList<Integer> mFrameDrawwableIds;

  /**
   * Index of the next frame to show. play resets it to 0, so calling play again restarts from the
   * first frame.
   */
  private int mCurrFrameIdx;

  //--------------------------------------------------------------------------------------------------------------------
  // INITS
  public DrawableSequenceAnim(int[] drawableIds, int frameTime)
  {
    //init
    mCurrFrameIdx = 0;
    // The ids are copied into a list so that more frames can be appended later with
    // addFrameDrawable.
    mFrameDrawwableIds = new ArrayList<>();

    for (int i = 0; i < drawableIds.length; i++)
    {
      mFrameDrawwableIds.add(drawableIds[i]);
    }
    // Delay in milliseconds between frames, passed to postDelayed.
    mFrameTime = frameTime;
  }

  public DrawableSequenceAnim(int frameTime)
  {
    mCurrFrameIdx = 0;
    mFrameDrawwableIds = new ArrayList<>();

    mFrameTime = frameTime;
  }

  //--------------------------------------------------------------------------------------------------------------------
  // PUBLIC API
  public void addFrameDrawable(int drawableId)
  {
    mFrameDrawwableIds.add(drawableId);
  }

  public void endAnim()
  {
    try
    {
      // The listener is notified with the target, which may be null. Anything thrown by the
      // callback is caught and printed, so it does not escape into the view's message loop.
      DrawableSequenceAnimListener listener = mListener.get();
      mActiveListener = null;
      if (listener != null)
      {
        listener.onDrawableSequenceAnimEnded(this, mTarget.get());
      }
    }
    catch (Throwable tr)
    {
      tr.printStackTrace();
    }
  }

  public int getFrameCount()
  {
    return this.mFrameDrawwableIds.size();
  }

  public void play(ImageView target, DrawableSequenceAnimListener listener)
  {
    mTarget = new WeakReference<>(target);
    mListener = new WeakReference<>(listener);
    mActiveListener = listener;
    mCurrFrameIdx = 0;

    // Posting instead of running directly shows the first frame on the view's next message pass,
    // without an initial delay.
    target.post(this);
  }

  //--------------------------------------------------------------------------------------------------------------------
  // THREADING
  @Override
  public void run()
  {
    try
    {
      ImageView target = mTarget.get();
      // An empty frame list ends on the first run. With 3 frames, runs show indices 0, 1 and 2,
      // and the fourth run, at index 3, ends the animation about 3 × mFrameTime after play.
      if (target == null || mCurrFrameIdx >= mFrameDrawwableIds.size())
      {
        //check if target deallocated. if yes, auto-end animation.
        this.endAnim();
        return;
      }

      target.setImageResource(mFrameDrawwableIds.get(mCurrFrameIdx));

      //increase frame index
      mCurrFrameIdx++;
      // Each run schedules the next one, so the animation continues only while runs keep finding a
      // live target.
      target.postDelayed(this, mFrameTime);
    }
    catch (Throwable tr)
    {
      tr.printStackTrace();
    }
  }
}
