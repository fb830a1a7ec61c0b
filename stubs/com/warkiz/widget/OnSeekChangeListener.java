// Stand-in for IndicatorSeekBar's com.warkiz.widget.OnSeekChangeListener (library not served by any registry
// here): the listener of an IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /**
     * The progress changed, by the user or by code (seekParams.fromUser).
     */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
