/*
 * Reports whether the running app is an instant app and caches the answer in two static fields,
 * tied to the application context it was computed for. From API 26 it asks the package manager;
 * before that it tries to load an instant-apps runtime class through the class loader.
 */
package app.instantapps;

import android.content.Context;
import android.os.Build;

public abstract class InstantAppChecker {
    private static Context appContext;
    private static Boolean cachedInstantApp;

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cached answer is reused only while callers pass the same application context; any
        // other context forces a fresh check.
        if (appContext != null && cachedInstantApp != null && appContext == applicationContext) {
            return cachedInstantApp;
        }
        cachedInstantApp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.TRUE;
            } catch (ClassNotFoundException unused) {
                cachedInstantApp = Boolean.FALSE;
            }
        }
        appContext = applicationContext;
        return cachedInstantApp;
    }
}
