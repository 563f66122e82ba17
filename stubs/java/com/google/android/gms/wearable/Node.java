// Stand-in for a Wearable node (see Wearable): a connected GoogleApiClient or a running
// WearableListenerService, with the message listeners that its messages go to.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class with only getId here; the library's Node is an interface that also gives a display name.
 */
public class Node {
    private static final Map<Object, Node> NODES = new LinkedHashMap<Object, Node>();
    private static int count;

    private final Object owner;
    private final String id;
    final List<MessageApi.MessageListener> listeners = new CopyOnWriteArrayList<MessageApi.MessageListener>();

    private Node(Object owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    static synchronized Node of(Object owner) {
        Node node = NODES.get(owner);
        if (node == null) {
            node = new Node(owner, "node" + (++count));
            NODES.put(owner, node);
        }
        return node;
    }

    static synchronized void remove(Object owner) {
        NODES.remove(owner);
    }

    /** The nodes that are up, but the given one; only the one with that id unless it is null. */
    static synchronized List<Node> connected(Node except, String id) {
        List<Node> nodes = new ArrayList<Node>();
        for (Node node : NODES.values()) {
            if (node != except && (id == null || id.equals(node.id))
                    && (!(node.owner instanceof GoogleApiClient) || ((GoogleApiClient) node.owner).isConnected())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public String getId() {
        return id;
    }
}
