/*
 * Stores a String-keyed map of Parcelables in a Parcel as a key array followed by a Bundle, and
 * reads them back in that order. The reader walks the keys to pull each value from the Bundle and
 * casts it to the given class.
 */
package com.mivorio.dev315366.app311103;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelMapUtils {

    private static final String[] EMPTY_KEYS = new String[] {};
    public static Map readParcelableMap(final Parcel in, final Class clazz) {
        Map res = new HashMap();

        // A null Parcel gives an empty map rather than null.
        if (in != null) {
            final String[] keys = in.createStringArray();
            // Read after the key array to match the write order; the class's loader lets the
            // Bundle rebuild the stored values.
            final Bundle bundle = in.readBundle(clazz.getClassLoader());

            Object item;
            for (String key : keys) {
                item = bundle.getParcelable(key);
                res.put(key, clazz.cast(item));
            }
        }

        return res;
    }

    public static void writeParcelableMap(final Map items, final Parcel out) {
        if (items != null && items.size() > 0) {

            final Bundle bundle = new Bundle();
            final Set<Map.Entry<String, Parcelable>> entries = items.entrySet();

            for (Map.Entry<String, Parcelable> entry : entries) {
                bundle.putParcelable(entry.getKey(), entry.getValue());
            }

            final Set<String> keySet = items.keySet();

            out.writeStringArray(keySet.toArray(new String[keySet.size()]));
            out.writeBundle(bundle);
        }
        else {
            // A null or empty map still writes an empty key array and Bundle, so the reader keeps
            // the same layout and returns an empty map.
            out.writeStringArray(EMPTY_KEYS);
            out.writeBundle(Bundle.EMPTY);
        }
    }
}
