package com.mivorio.dev315366.app311103;

import android.app.Activity;

/**
 * Stand-in for the ad library's banner manager: with no ad network its current ad is a
 * NullBannerAd, and the lifecycle calls do nothing.
 */
final class BannerManager {
    private final AdProvider currentAd = new NullBannerAd();

    static void prepareBanner() {
    }

    AdProvider getCurrentAd() {
        return currentAd;
    }

    void reset() {
    }

    void onStart() {
    }

    void onResume(Activity activity) {
    }

    void onPause() {
    }

    void onStop(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }
}
