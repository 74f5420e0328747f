/*
 * A banner provider that never shows anything: both show calls return false, no view is ever
 * attached, and it reports no ad showing and a width and height of zero, so every banner request
 * through it counts as not shown.
 */
package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerAd extends AdProvider {

    @Override
    public final boolean show(Activity activity) {
        return false;
    }

    @Override
    public final boolean showInView(Activity activity, ViewGroup adHolderView,
                     SlideDirection direction) {
        return false;
    }

    @Override
    protected final boolean isAdShowing() {
        // No ads will ever be showing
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

    @Override
    protected final boolean attachAdView(Activity activity, View view) {
        return false;
    }
}
