package com.google.android.gms.wearable;

/** STAND-IN: a blob attached to a data item (see {@link Wearable}). */
public final class Asset {
    final byte[] bytes;

    private Asset(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Asset createFromBytes(byte[] bytes) {
        return new Asset(bytes.clone());
    }
}
