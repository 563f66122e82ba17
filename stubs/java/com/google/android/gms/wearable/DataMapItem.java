// Stand-in for a Wearable data item read as a map (see DataApi: the stand-in layer stores none).
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem.getDataMap());
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
