// Stand-in for a Wearable data event (see DataApi: the stand-in layer sends none).
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;

    int getType();

    DataItem getDataItem();
}
