/*
 * Scrolls the given ScrollView to x 0 and to the Radio48766's trackInfoScrollY. The value is read
 * at run time, not at construction.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollToSavedPositionTask implements Runnable {
    final Radio48766 radio;
    final ScrollView scrollView;

    ScrollToSavedPositionTask(Radio48766 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

}
