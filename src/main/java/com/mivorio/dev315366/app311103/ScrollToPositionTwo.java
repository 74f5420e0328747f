/*
 * When run, scrolls the given ScrollView to x 0 and to radio.trackInfoScrollY, which is read at
 * run time.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollToPositionTwo implements Runnable {
    final Radio48769 radio;
    final ScrollView view;

    ScrollToPositionTwo(Radio48769 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
