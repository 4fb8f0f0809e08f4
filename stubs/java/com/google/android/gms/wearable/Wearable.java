package com.google.android.gms.wearable;

import android.content.Context;

/**
 * STAND-IN: the Wear data layer (Play services on the phone talking to a paired watch) can't be
 * had here. These classes keep only the members the app calls; {@link DataLayer} carries messages
 * and data items within this process, and {@link PairedWatch} is the watch's end of it.
 */
public final class Wearable {
    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }
}
