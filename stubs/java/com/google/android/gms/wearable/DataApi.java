// Stand-in for the Wearable data API (see Wearable). The stand-in layer carries messages only:
// it stores no data items or assets, so data listeners are never called and no asset is known.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.InputStream;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface GetFdForAssetResult {
        InputStream getInputStream();
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                // Always null here, unlike the library, which gives a stream of the asset's data.
                return null;
            }
        });
    }
}
