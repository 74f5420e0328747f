/*
 * When run, scrolls the given ScrollView to x 0 and to radio.scrollY, reading that offset at run
 * time.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
    final Radio48768 radio;
    final ScrollView view;

    ScrollToPosition(Radio48768 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.scrollY);
    }
}
