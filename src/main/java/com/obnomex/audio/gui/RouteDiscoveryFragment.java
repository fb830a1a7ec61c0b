/*
 * Lets the owner supply the MediaRouter.Callback that MediaRouteDiscoveryFragment uses for route
 * discovery; setCallback must run before onCreateCallback is invoked, otherwise null is returned.
 */
package com.obnomex.audio.gui;

import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.media.MediaRouter;

public class RouteDiscoveryFragment extends MediaRouteDiscoveryFragment {
    private static final String TAG = "DiscoveryFragment";
    private MediaRouter.Callback mCallback = null;

    @Override
    public MediaRouter.Callback onCreateCallback() {
        return mCallback;
    }

    public void setCallback(MediaRouter.Callback callback) {
        mCallback = callback;
    }
}
