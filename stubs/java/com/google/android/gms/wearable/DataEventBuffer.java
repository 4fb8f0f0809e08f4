package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/** STAND-IN: the data events handed to a listener at once (see {@link Wearable}). */
public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
