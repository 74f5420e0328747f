/*
 * On dialog cancel, if a track-info loader exists on the Radio48766, it cancels it with true,
 * clears the loader and pending item through static helpers, and removes dialog 3.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class CancelTrackInfoHandler implements DialogInterface.OnCancelListener {
    final Radio48766 radio;

    CancelTrackInfoHandler(Radio48766 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoLoader != null) {
            radio.trackInfoLoader.cancel(true);
            Radio48766.clearTrackInfoLoader(radio);
            Radio48766.clearPendingTrackInfoItem(radio);
            radio.removeDialog(3);
        }
    }
}
