package com.mivorio.dev315366.app311103;

import android.app.Activity;

/**
 * Stand-in for the ad library's base of one interstitial network; no network implements it here.
 */
abstract class InterstitialHelperBase {
    static boolean lifecycleEnabled;

    static void onStart(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    abstract boolean initializeInterstitial(Activity activity);

    abstract boolean isReady();

    abstract boolean showInterstitial(Activity activity, Runnable onClosed);

    abstract void destroy(Activity activity);
}
