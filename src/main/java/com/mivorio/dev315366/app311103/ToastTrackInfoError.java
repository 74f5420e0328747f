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
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
