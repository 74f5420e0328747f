/*
 * Any button click on the dialog, whatever its which value, clears showingTrackInfo on the
 * Radio48765.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final Radio48765 radio;

    DismissOnClickListener(Radio48765 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
