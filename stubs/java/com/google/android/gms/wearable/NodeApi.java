// Stand-in for the Wearable node API (see Wearable): the connected nodes but the caller's own.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

public class NodeApi {
    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = Node.connected(Node.of(client), null);
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }
        });
    }
}
