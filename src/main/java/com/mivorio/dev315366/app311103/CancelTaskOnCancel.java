/*
 * When the dialog is cancelled, any running track-info task is cancelled with interruption
 * allowed, then the task and the pending item are cleared and dialog 3 is removed.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Radio48768 radio;

    CancelTaskOnCancel(Radio48768 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task in progress, cancelling does nothing.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.clearTrackInfoTask();
            radio.clearPendingTrackItem();
            radio.removeDialog(3);
        }
    }
}
