/*
 * Removes dialog 3 from the screen, then shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.mivorio.dev315366.app311103;

import android.widget.Toast;

final class ToastTrackInfoError implements Runnable {
    final Radio48768 radio;

    ToastTrackInfoError(Radio48768 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
