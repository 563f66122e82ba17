// Stand-in for a buffer of Wearable data events (see DataApi: the stand-in layer sends none).
package com.google.android.gms.wearable;

public interface DataEventBuffer extends Iterable<DataEvent> {
    void close();
}
