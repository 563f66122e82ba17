// Stand-in for a Wearable data item (see DataApi: the stand-in layer stores none).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    DataMap getDataMap();
}
