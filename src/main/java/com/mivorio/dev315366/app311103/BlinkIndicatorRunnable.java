package com.mivorio.dev315366.app311103;

import android.view.View;

/**
 * Toggles the time label between visible and invisible on each run. It does not repost itself.
 */
final class BlinkIndicatorRunnable implements Runnable {

    final Radio48766 radio;

    BlinkIndicatorRunnable(Radio48766 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            // blinkVisible holds the visibility to apply next and is inverted after every run.
            if (radio.blinkVisible) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // flip
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
