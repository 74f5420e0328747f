/*
 * getStyle ignores its context and screen type and always returns null, whichever kind of screen
 * asks.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Gives the action bar background for a kind of screen. No screen kind has its own background, so
 * the theme's stays.
 */
final class ActionBarStyler {
    Drawable getStyle(Context context, String screenType) {
        return null;
    }
}
