// Stand-in for the map of a Wearable data item (see DataApi: the stand-in layer stores none).
package com.google.android.gms.wearable;

public interface DataMap {
    Asset getAsset(String key);
}
