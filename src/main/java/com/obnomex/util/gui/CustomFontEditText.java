/*
 * An EditText that uses a typeface loaded from the asset path in the cf_fontPath attribute of the
 * View styleable. Each constructor first runs the superclass constructor and then calls
 * getCustomTypeface. It applies the result only when that result is non-null, so the view keeps
 * its default font when no path is given or no typeface is returned.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;

public class CustomFontEditText extends AppCompatEditText
{
  //--------------------------------------------------------------------------------------------------------------------
  // INITS
  public CustomFontEditText(Context context)
  {
    // With no attributes there is no font path, so getCustomTypeface returns null here and the
    // default typeface stays.
    super(context);

    //get custom typeface
    Typeface typeface = this.getCustomTypeface(context, null);
    if (typeface != null)
    {
      this.setTypeface(typeface);
    }
  }

  public CustomFontEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    //get custom typeface
    Typeface typeface = this.getCustomTypeface(context, attrs);
    if (typeface != null)
    {
      this.setTypeface(typeface);
    }
  }

  public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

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
      // The default style attribute and resource are both 0, so cf_fontPath comes from the XML
      // attributes or the theme. The TypedArray is recycled right after the read.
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

    // Whatever TextUtils.getFontFromAsset returns, null included, goes back to the constructor,
    // which applies only a non-null typeface.
    return typeface;
  }
}
