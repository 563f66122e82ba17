// Stand-in for the Wearable API of Google Play services, which no registry here serves and which
// needs Play services on a device. Its layer carries messages inside this process: each connected
// client and each running listener service is a node.
package com.google.android.gms.wearable;

public class Wearable {
    /**
     * A bare Object, not the library's Api.
     */
    public static final Object API = new Object();
    public static final MessageApi MessageApi = new MessageApi();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
}
