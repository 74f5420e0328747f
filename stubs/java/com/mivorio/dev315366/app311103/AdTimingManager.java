package com.mivorio.dev315366.app311103;

import android.app.Activity;

/**
 * Stand-in for the ad library's ad timing manager: with no ad network there is nothing to time.
 */
final class AdTimingManager {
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
