package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Helper class to determine various display settings and characteristics.
 *
 */
public final class DisplayUtils {

    // Without a context or metrics the screen is assumed to be tall
    public static boolean isTallScreen(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        if (context != null) {
            // An Activity measures its window's default display; other contexts use their
            // resources' display metrics.
            if (context instanceof Activity) {
                ((Activity) context).getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(dm);
            } else {
                Resources res = context.getResources();
                dm = res != null ? res.getDisplayMetrics() : new DisplayMetrics();
            }
        }

        // The threshold is in raw pixels, not dp: an 800-pixel-high screen counts as tall and a
        // 480-pixel one does not. A null context returns true.
        return context != null && dm != null ? dm.heightPixels > 500 : true;
    }
}
