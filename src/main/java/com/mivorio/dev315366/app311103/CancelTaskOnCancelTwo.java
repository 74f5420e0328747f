/*
 * When the dialog is cancelled, any running track-info load task is cancelled with interruption
 * allowed, then the task and the item are cleared and dialog 3 is removed.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class CancelTaskOnCancelTwo implements DialogInterface.OnCancelListener {
    final Radio48769 radio;

    CancelTaskOnCancelTwo(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no load task in progress, cancelling does nothing.
        if (radio.trackInfoLoadTask != null) {
            radio.trackInfoLoadTask.cancel(true);
            radio.clearTrackInfoLoadTask();
            radio.clearTrackInfoItem();
            radio.removeDialog(3);
        }
    }
}
