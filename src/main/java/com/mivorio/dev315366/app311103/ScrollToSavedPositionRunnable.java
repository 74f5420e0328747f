/*
 * Scrolls the given ScrollView to x 0 and to the Radio48765's trackInfoScrollY. The value is read
 * when run, not when constructed.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollToSavedPositionRunnable implements Runnable {
    final Radio48765 radio;
    final ScrollView scrollView;

    ScrollToSavedPositionRunnable(Radio48765 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
