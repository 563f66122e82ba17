// Stand-in for a Wearable asset (see DataApi: the stand-in layer stores none).
package com.google.android.gms.wearable;

public class Asset {
}
