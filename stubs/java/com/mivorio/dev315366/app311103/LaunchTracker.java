package com.mivorio.dev315366.app311103;

import android.app.Activity;

/**
 * Stand-in for the launch hook every screen calls in onCreate, right after the ad call; what it
 * reported to is not known, so it does nothing.
 */
public final class LaunchTracker {
    public static void onCreate(Activity activity) {
    }
}
