package com.google.androidbrowserhelper.trusted;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN: the Trusted Web Activity library is not served and the browser that binds this
 * service is a host program. The service keeps the registered command handlers and answers a
 * command ({@link #onExtraCommand}, what the browser calls) with the first handler that knows it.
 */
public class DelegationService extends Service {
    private final List<ExtraCommandHandler> handlers = new ArrayList<>();

    public void registerExtraCommandHandler(ExtraCommandHandler handler) {
        handlers.add(handler);
    }

    /** The answer of the first handler that knows [command], or null when none does. */
    public Bundle onExtraCommand(String command, Bundle args) {
        for (ExtraCommandHandler handler : handlers) {
            Bundle answer = handler.handleExtraCommand(this, command, args == null ? new Bundle() : args);
            if (answer != null) return answer;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
