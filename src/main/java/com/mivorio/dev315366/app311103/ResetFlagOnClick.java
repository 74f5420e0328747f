/*
 * Clears showingTrackInfo when any button of the dialog it is set on is clicked; which is not
 * used.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
    final Radio48768 radio;

    ResetFlagOnClick(Radio48768 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        radio.showingTrackInfo = false;
    }
}
