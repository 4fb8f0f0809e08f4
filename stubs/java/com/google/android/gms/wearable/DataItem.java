package com.google.android.gms.wearable;

import android.net.Uri;

/** STAND-IN: a data item, at wear://node/path (see {@link Wearable}). */
public final class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
