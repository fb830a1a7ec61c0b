package com.obnomex.munchenmerkur.audio;

import com.obnomex.audio.gui.FullPlayerActivity;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.munchenmerkur.BuildConfig;

/**
 * The app's full audio player (declared in the manifest), connected to MMMediaBrowserService.
 */
public class MMFullPlayerActivity extends FullPlayerActivity {

    @Override
    protected Class<? extends BaseMediaBrowserService> getBrowserServiceClass() {
        return MMMediaBrowserService.class;
    }

    @Override
    protected String getApplicationId() {
        return BuildConfig.APPLICATION_ID;
    }
}
