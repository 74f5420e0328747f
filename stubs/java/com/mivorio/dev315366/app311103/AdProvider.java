package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad library's banner provider, in the form NullBannerAd implements.
 */
public abstract class AdProvider {
    public abstract boolean show(Activity activity);

    public abstract boolean showInView(Activity activity, ViewGroup adHolderView, SlideDirection direction);

    protected abstract boolean isAdShowing();

    protected abstract int getAdWidth();

    protected abstract int getAdHeight();

    protected abstract boolean attachAdView(Activity activity, View view);
}
