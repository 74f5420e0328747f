package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the analytics library the screens report to (also called EventTracker in them):
 * no analytics library is part of the build, so every call does nothing.
 */
public final class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void logEvent(String category, String action, String label) {
    }

    public static void startSession(Activity activity, String name) {
    }

    public static void endSession(Activity activity) {
    }

    public void trackEvent(String category, String action, String label, Long value) {
    }
}
