// Stand-in for Google Play services' buffer helper, which no registry here serves: copies the
// items out of a buffer so they outlive its close().
package com.google.android.gms.common.data;

import java.util.ArrayList;

public class FreezableUtils {
    public static <T> ArrayList<T> freezeIterable(Iterable<T> items) {
        ArrayList<T> frozen = new ArrayList<T>();
        for (T item : items) {
            frozen.add(item);
        }
        return frozen;
    }
}
