/*
 * Parcelable creator for SlidingPanel$SavedState: createFromParcel passes the parcel to its
 * constructor along with a zero byte, and newArray makes typed arrays.
 */
package com.mivorio.dev315366.app311103;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds SlidingPanel$SavedState from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new SlidingPanel$SavedState(in, (byte) 0);
    }

    @Override
    public Object[] newArray(int size) {
        return new SlidingPanel$SavedState[size];
    }
}
