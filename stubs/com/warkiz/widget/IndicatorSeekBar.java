// Stand-in for IndicatorSeekBar's com.warkiz.widget.IndicatorSeekBar (library not served by any registry here): a
// plain android.widget.SeekBar (layout attributes of SeekBar, e.g. android:max) that reports its changes to an
// OnSeekChangeListener.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The library's IndicatorSeekBar draws its own track and indicator from isb_ layout attributes;
 * this stub reads none of those.
 */
public class IndicatorSeekBar extends SeekBar {

    private OnSeekChangeListener mSeekChangeListener;

    public IndicatorSeekBar(Context context) {
        super(context);
        init();
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Forwards the SeekBar callbacks to the OnSeekChangeListener.
     */
    private void init() {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSeekChangeListener == null)
                    return;
                // Only seekBar, progress and fromUser are filled in. The library's SeekParams also
                // carries values such as progressFloat.
                SeekParams params = new SeekParams(IndicatorSeekBar.this);
                params.progress = progress;
                params.fromUser = fromUser;
                mSeekChangeListener.onSeeking(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mSeekChangeListener != null)
                    mSeekChangeListener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekChangeListener != null)
                    mSeekChangeListener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mSeekChangeListener = listener;
    }
}
