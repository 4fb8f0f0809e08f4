/*
 * Everything lives in static fields of this process and is lost when it ends, whereas the
 * library's data layer keeps data items in Play services and syncs them between devices.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * STAND-IN: the data layer between this phone and its paired watches, within this process: the
 * connected nodes with the messages the phone sent them, the data items, and the delivery of
 * what a watch sends to the phone's listener services.
 */
final class DataLayer {
    static final String PHONE = "phone";
    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    private static final Map<String, List<MessageEvent>> inboxes = new LinkedHashMap<>();
    private static final Map<Uri, DataItem> items = new LinkedHashMap<>();
    private static final ExecutorService listenerThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WearableListenerService");
        thread.setDaemon(true);
        return thread;
    });
    private static int requestId;

    private DataLayer() {
    }

    static synchronized void connect(String nodeId) {
        inboxes.putIfAbsent(nodeId, new ArrayList<>());
    }

    static synchronized void disconnect(String nodeId) {
        inboxes.remove(nodeId);
    }

    static synchronized List<Node> connectedNodes() {
        List<Node> nodes = new ArrayList<>();
        for (String id : inboxes.keySet()) {
            nodes.add(() -> id);
        }
        return nodes;
    }

    /** Puts [message] in the inbox of the watch [nodeId]; returns the request id. */
    static synchronized int toWatch(String nodeId, MessageEvent message) {
        List<MessageEvent> inbox = inboxes.get(nodeId);
        if (inbox == null) {
            throw new IllegalStateException("Node not connected: " + nodeId);
        }
        inbox.add(message);
        return ++requestId;
    }

    static synchronized List<MessageEvent> inbox(String nodeId) {
        List<MessageEvent> inbox = inboxes.get(nodeId);
        return inbox == null ? Collections.emptyList() : new ArrayList<>(inbox);
    }

    static synchronized DataItem put(String nodeId, String path, DataMap map) {
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
        DataItem item = new DataItem(uri, map);
        items.put(uri, item);
        return item;
    }

    static synchronized boolean has(String nodeId, String path) {
        return items.containsKey(new Uri.Builder().scheme("wear").authority(nodeId).path(path).build());
    }

    static synchronized int delete(Uri uri) {
        int deleted = 0;
        for (Iterator<Uri> it = items.keySet().iterator(); it.hasNext(); ) {
            Uri each = it.next();
            String host = uri.getAuthority();
            boolean sameNode = host == null || host.isEmpty() || host.equals("*") || host.equals(each.getAuthority());
            if (sameNode && String.valueOf(uri.getPath()).equals(each.getPath())) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Hands what reached the phone at [uri] to each listener service of [context]'s package whose
     * intent filter takes [action] and [uri], on the listeners' thread, and waits for them.
     */
    static void deliver(Context context, String action, Uri uri, Consumer<WearableListenerService> call)
            throws Exception {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(action, uri).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        // Each delivery builds a new service instance by reflection, attaches it and destroys it
        // after the one call, rather than the system starting and binding the service.
        listenerThread.submit(() -> {
            for (ResolveInfo info : services) {
                WearableListenerService service = (WearableListenerService)
                        Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance();
                service.attach(app);
                service.onCreate();
                try {
                    call.accept(service);
                } finally {
                    service.onDestroy();
                }
            }
            return null;
        }).get();
    }
}
