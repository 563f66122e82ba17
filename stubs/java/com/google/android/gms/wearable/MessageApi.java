// Stand-in for the Wearable message API (see Wearable): a message goes to the listeners of the
// node it names, on the main thread; sending fails for a node that is not connected.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class MessageApi {
    /** The status code of a message to a node that is not connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult {
        Status getStatus();
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        Node.of(client).listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        Node.of(client).listeners.remove(listener);
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data) {
        Node from = Node.of(client);
        List<Node> to = Node.connected(from, nodeId);
        final Status status = new Status(client.isConnected() && !to.isEmpty() ? 0 : TARGET_NODE_NOT_CONNECTED);
        if (status.isSuccess()) {
            // The receiver gets the sender's own array object, not a copy as it would over the
            // library's link.
            final MessageEvent event = new MessageEvent(path, data, from.getId());
            final List<MessageListener> listeners = to.get(0).listeners;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onMessageReceived(event);
                    }
                }
            });
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
