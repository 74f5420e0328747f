/*
 * Creates the About dialog for any screen from the screen's title and a fixed message. Its OK
 * button has no listener. prepareDialog is the matching hook and does nothing.
 */
package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' About dialog (dialog 0).
 */
final class DialogFactory {
    static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getTitle())
                .setMessage("Internet radio player.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The About text does not change, so there is nothing to refresh.
     */
    static void prepareDialog(Dialog dialog) {
    }
}
