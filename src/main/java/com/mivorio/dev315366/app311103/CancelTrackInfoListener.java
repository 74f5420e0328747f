/*
 * On dialog cancel, if the Radio48765 has a track-info loader, it cancels it with true, nulls the
 * loader and pending item fields directly, and removes dialog 3.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Radio48765 radio;

    CancelTrackInfoListener(Radio48765 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoLoader != null) {
            radio.trackInfoLoader.cancel(true);
            radio.trackInfoLoader = null;
            radio.gettingTrackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
