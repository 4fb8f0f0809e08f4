package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** STAND-IN: sends a message from this phone to a connected node (see {@link Wearable}). */
public class MessageClient {
    MessageClient() {
    }

    /** Puts the message in the node's inbox; fails when no such node is connected. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        try {
            return Tasks.forResult(DataLayer.toWatch(nodeId, new MessageEvent(DataLayer.PHONE, path, data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
