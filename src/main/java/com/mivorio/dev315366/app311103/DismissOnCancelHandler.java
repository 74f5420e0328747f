/*
 * When the dialog is cancelled, it clears showingTrackInfo on the Radio48766, so the track info no
 * longer counts as shown.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class DismissOnCancelHandler implements DialogInterface.OnCancelListener {
    final Radio48766 radio;

    DismissOnCancelHandler(Radio48766 radio) {
        this.radio = radio;
    }
    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
