// Stand-in for Google Play services' result callback, which no registry here serves.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
