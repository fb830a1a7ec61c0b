package com.obnomex.audio.content.mobiledatausage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

/**
 * Decides whether the mobile data usage hint should be shown.
 */
public class MobileDataUsageManager {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final long TWENTY_FOUR_HOURS_IN_MS = 24 * 60 * 60 * 1000;

    private static final String DBG_TAG = "MobileDataUsageManager";

    private static final String PREFS = "prefs";
    private static final String PREFS_MOBILE_DATA_USAGE_HINT_ENABLED ="prefs_mobile_data_usage_hint_enabled";
    private static final String PREFS_MOBILE_DATA_USAGE_HINT_LAST_VISIBLE_DATE = "prefs_mobile_data_usage_hint_last_visible_date";

    protected Context mContext;

    /**
     * Instantiates a new MobileDataUsageManager object.
     *
     * @param context The context.
     */
    public MobileDataUsageManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the mobile data usage hint enabled state.
     *
     * @return true if the hint is enabled, false otherwise.
     */
    private boolean isMobileDataUsageHintEnabled() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The hint is enabled when the preference has never been written.
        return prefs.getBoolean(PREFS_MOBILE_DATA_USAGE_HINT_ENABLED, true);
    }

    /**
     * Returns if the mobile data usage hint has been shown within the last 24 h.
     *
     * @return true if the hint has been displayed in the last 24 h, false otherwise.
     */
    private boolean mobileDataUsageHintShownInLast24h() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If the hint was never shown, the default 0 makes the difference about the whole epoch
        // time, so it counts as not shown. If the clock is set back before the stored time, the
        // difference is negative and it counts as shown.
        long lastVisibleDate = prefs.getLong(PREFS_MOBILE_DATA_USAGE_HINT_LAST_VISIBLE_DATE, 0);
        long timeDifference = System.currentTimeMillis() - lastVisibleDate;
        return timeDifference < TWENTY_FOUR_HOURS_IN_MS;
    }

    /**
     * Returns if the device is connected via a mobile connection.
     *
     * @return true if connected via the mobile network, false otherwise.
     */
    public boolean isMobileConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as not mobile.
        return cm != null && cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Sets the mobile data usage hint enabled state.
     *
     * @param enabled {@code true} if the hint is enabled, {@code false} otherwise.
     */
    public void setMobileDataUsageHintEnabled(boolean enabled) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply() writes asynchronously, but later reads in this process already see the new
        // value.
        prefs.edit().putBoolean(PREFS_MOBILE_DATA_USAGE_HINT_ENABLED, enabled).apply();
    }

    /**
     * Sets the mobile data usage hint as shown.
     */
    public void setMobileDataUsageHintShown() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(PREFS_MOBILE_DATA_USAGE_HINT_LAST_VISIBLE_DATE, System.currentTimeMillis()).apply();
    }

    /**
     * Returns if the mobile data usage hint should be shown.
     *
     * @return true if the hint should be shown, false otherwise.
     */
    public boolean shouldShowMobileDataUsageFragment() {
        // Short-circuits, so the network is queried only when both preference checks allow the
        // hint.
        return isMobileDataUsageHintEnabled() && !mobileDataUsageHintShownInLast24h() && isMobileConnection();
    }
}
