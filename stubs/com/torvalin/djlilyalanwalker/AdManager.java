package com.torvalin.djlilyalanwalker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void refresh() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }
}
