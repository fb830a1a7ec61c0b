// Stand-in for IndicatorSeekBar's com.warkiz.widget.SeekParams (library not served by any registry here): what
// OnSeekChangeListener.onSeeking reports about a progress change.
package com.warkiz.widget;

public class SeekParams {

    public IndicatorSeekBar seekBar;
    public int progress;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
