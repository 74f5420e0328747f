package com.mivorio.dev315366.app311103;

import java.lang.reflect.Array;

public final class HashUtils {

    // combines an object with a hash code, array elements are combined one by one
    public static int combineHash(int hash, Object obj) {
        // Nulls add 0. Arrays, including nested and primitive ones, are folded in element by
        // element, so equal contents give equal hashes.
        if (obj == null) {
            hash = hash * 37 + 0;
        }
        else if (obj.getClass().isArray() == false) {
            hash = hash * 37 + obj.hashCode();
        }
        else {
            int length = Array.getLength(obj);

            for (int i = 0; i < length; i++) {
                hash = combineHash(hash, Array.get(obj, i));
            }
        }

        return hash;
    }
}
