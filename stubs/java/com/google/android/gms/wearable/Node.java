package com.google.android.gms.wearable;

/** STAND-IN: a device of the data layer (see {@link Wearable}). */
public interface Node {
    String getId();
}
