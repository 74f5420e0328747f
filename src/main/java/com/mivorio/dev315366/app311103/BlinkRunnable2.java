/*
 * Each run shows or hides timeCurrentView according to blinkVisible and then flips the flag, so
 * posting it again and again makes the time blink.
 */
package com.mivorio.dev315366.app311103;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Radio48769 radio;

    BlinkRunnable2(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no view, blinkVisible is not toggled either.
        if (radio.timeCurrentView == null) return;

        if (radio.blinkVisible) {
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
            radio.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // The flag is flipped after it is applied, so a run that shows the view leaves the next
        // run set to hide it.
        radio.blinkVisible = !radio.blinkVisible;
    }
}
