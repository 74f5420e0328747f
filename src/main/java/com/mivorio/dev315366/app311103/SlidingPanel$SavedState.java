/*
 * Saved view state that adds one int, the panel state, after the base state; the private
 * constructor reads it back in the same order writeToParcel writes it, so the two must change
 * together.
 */
package com.mivorio.dev315366.app311103;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {


    private SlidingPanel$SavedState(Parcel in) {
        super(in);
        panelState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(panelState);
    }

    public static final Parcelable.Creator CREATOR;
    int panelState;

    static {
        CREATOR = (new SavedStateCreator());
    }

    SlidingPanel$SavedState(Parcel in, byte b) {
        this(in);
    }
}
