/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string on the
 * Radio48766. The track-info fields and loader are left as they are.
 */
package com.mivorio.dev315366.app311103;

import android.widget.Toast;

final class TrackInfoFailureMessage implements Runnable {

    final Radio48766 radio;

    TrackInfoFailureMessage(Radio48766 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
