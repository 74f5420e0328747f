/*
 * Clears showingTrackInfo when any button of the dialog it is set on is clicked; which is not
 * used.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class ResetFlagOnClickTwo implements DialogInterface.OnClickListener {
    final Radio48769 radio;

    ResetFlagOnClickTwo(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        radio.showingTrackInfo = false;
    }
}
