/*
 * Clears showingTrackInfo when the dialog it is set on is cancelled, for example with the back
 * key.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class ResetFlagOnCancelTwo implements DialogInterface.OnCancelListener {
    final Radio48769 radio;

    ResetFlagOnCancelTwo(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
