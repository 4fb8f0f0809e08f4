package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * STAND-IN: a service the data layer wakes for what reaches this phone. {@link DataLayer} finds it
 * by its manifest intent filters (action and wear:// data), creates it and calls it on a
 * background thread, as Play services would.
 */
public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    /** The data layer calls the service directly, so there is nothing to bind. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
