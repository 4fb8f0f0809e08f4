package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * STAND-IN: the watch's end of the in-process data layer: a node connected to this phone that
 * sends it messages and data items and keeps the messages the phone sends back.
 */
public final class PairedWatch {
    private final Context context;
    private final String nodeId;

    private PairedWatch(Context context, String nodeId) {
        this.context = context;
        this.nodeId = nodeId;
    }

    /** Connects the watch [nodeId] to this phone. */
    public static PairedWatch connect(Context context, String nodeId) {
        DataLayer.connect(nodeId);
        return new PairedWatch(context, nodeId);
    }

    public void disconnect() {
        DataLayer.disconnect(nodeId);
    }

    /** Sends a message to the phone; returns once its listener services have handled it. */
    public void sendMessage(String path, byte[] data) throws Exception {
        MessageEvent message = new MessageEvent(nodeId, path, data);
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
        DataLayer.deliver(context, DataLayer.MESSAGE_RECEIVED, uri, s -> s.onMessageReceived(message));
    }

    /** Puts a data item; returns once the phone's listener services have handled the change. */
    public void putDataItem(String path, DataMap map) throws Exception {
        DataItem item = DataLayer.put(nodeId, path, map);
        DataEventBuffer events = new DataEventBuffer(
                Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        DataLayer.deliver(context, DataLayer.DATA_CHANGED, item.getUri(), s -> s.onDataChanged(events));
    }

    /** Whether this watch's item at [path] is still in the data layer. */
    public boolean hasDataItem(String path) {
        return DataLayer.has(nodeId, path);
    }

    /** The messages the phone sent to this watch, oldest first. */
    public List<MessageEvent> received() {
        return DataLayer.inbox(nodeId);
    }
}
