package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An interstitial provider where every call returns false and both ad dimensions are 0, so nothing
 * is ever displayed.
 */
public final class NullInterstitialAds extends AdProvider {
    @Override
    public final boolean show(Activity activity, ViewGroup container, SlideDirection slideDirection) {
        return false;
    }

    @Override
    public final boolean prepare(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean attachAd(Activity activity, View ad) {
        return false;
    }

    @Override
    protected final int getAdWidth() {
        return 0;
    }

    @Override
    protected final int getAdHeight() {
        return 0;
    }
}
