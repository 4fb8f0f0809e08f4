package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** STAND-IN: reads assets and deletes data items of the in-process data layer (see {@link Wearable}). */
public class DataClient {
    DataClient() {
    }

    /** The asset's bytes, as a stream. */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (asset == null) {
            return Tasks.forException(new IllegalArgumentException("asset is null"));
        }
        return Tasks.forResult(new GetFdForAssetResponse(asset.bytes));
    }

    /** Deletes the items at [uri]'s path (of its node, or of every node when it names none). */
    public Task<Integer> deleteDataItems(Uri uri) {
        return Tasks.forResult(DataLayer.delete(uri));
    }

    /** STAND-IN: an asset opened for reading. */
    public static class GetFdForAssetResponse {
        private final byte[] bytes;

        GetFdForAssetResponse(byte[] bytes) {
            this.bytes = bytes;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
