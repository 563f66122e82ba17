// Stand-in for Google Play services' Wearable listener service, which no registry here serves
// (see Wearable): while it runs it is a node, and the messages sent to it reach
// onMessageReceived on the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements MessageApi.MessageListener, DataApi.DataListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Node.of(this).listeners.add(this);
    }

    @Override
    public void onDestroy() {
        Node.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null here; the library's service gives Play services its binder.
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
