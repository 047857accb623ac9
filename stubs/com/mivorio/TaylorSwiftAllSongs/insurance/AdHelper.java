package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and leaves the
 * ad layout empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void resetAdState() {
    }
}
