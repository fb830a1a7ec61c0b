/*
 * A TextView that uses a typeface loaded from the asset path in the cf_fontPath attribute of the
 * View styleable. Every constructor, including the four-argument one, first runs the matching
 * TextView constructor and then calls getCustomTypeface. It sets the typeface only when one comes
 * back, so without the attribute, or without a loaded typeface, the default font stays.
 */
package com.obnomex.util.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;

/**
 * Defining view with custom typeface
 */
public class CustomFontTextView extends TextView
{
  //--------------------------------------------------------------------------------------------------------------------
  // INITS
  public CustomFontTextView(Context context)
  {
    // No attributes means no font path, so the default typeface is kept for views created in code.
    super(context);

    //get custom typeface
    Typeface typeface = this.getCustomTypeface(context, null);
    if (typeface != null)
    {
      this.setTypeface(typeface);
    }
  }

  public CustomFontTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    //get custom typeface
    Typeface typeface = this.getCustomTypeface(context, attrs);
    if (typeface != null)
    {
      this.setTypeface(typeface);
    }
  }

  public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    //get custom typeface
    Typeface typeface = this.getCustomTypeface(context, attrs);
    if (typeface != null)
    {
      this.setTypeface(typeface);
    }
  }

  /**
   * The four-argument TextView constructor exists only from API 21, so this one is marked for
   * Lollipop and is meant to be called only on those versions.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);

    //get custom typeface
    Typeface typeface = this.getCustomTypeface(context, attrs);
    if (typeface != null)
    {
      this.setTypeface(typeface);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // HELPER
  /**
   * Will attempt to determine custom typeface path from attribues and get typeface
   */
  private Typeface getCustomTypeface(Context context, AttributeSet attrs)
  {
    String fontPath = null;

    //get attributes
    if (attrs != null)
    {
      // The style attribute and resource defaults are 0, so only the XML attributes and the theme
      // can supply cf_fontPath. The TypedArray is recycled as soon as the string is read.
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
      fontPath = a.getString(R.styleable.View_cf_fontPath);
      a.recycle();
    }

    //check font path
    if (fontPath == null)
    {
      //nope
      return null;
    }

    //create
    Typeface typeface = TextUtils.getFontFromAsset(context, fontPath);

    // The result may be null, in which case the constructor leaves the current typeface in place.
    return typeface;
  }
}
