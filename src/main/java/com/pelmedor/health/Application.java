/*
 * Process-wide startup: initializes the locale manager with this application, then sends the sync
 * invite notification.
 */
package com.pelmedor.health;

import bilingual.LocaleManager;

import app.sync.SyncNotifier;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LocaleManager.init(this);
        SyncNotifier.INSTANCE.notifyInvite(this);
    }
}
