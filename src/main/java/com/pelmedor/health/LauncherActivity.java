/*
 * Tags the launch URI with the installed version code, then on creation schedules health sync and
 * checks for updates, swallowing any failure.
 */
package com.pelmedor.health;

import android.net.Uri;
import android.os.Bundle;

import com.pelmedor.health.sync.HealthSyncWorker;
import com.pelmedor.health.update.AppUpdater;

import v2.BaseActivity;

public class LauncherActivity extends BaseActivity {

    @Override
    protected Uri getLaunchUri() {
        Uri uri = super.getLaunchUri();

        try {
            long versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            // Sent as the "apk" query parameter; if the lookup throws, the base URI is returned
            // unchanged.
            uri = uri.buildUpon().appendQueryParameter("apk", String.valueOf(versionCode)).build();
        } catch (Exception ignored) {
        }

        return uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Health sync scheduling
        try {
            HealthSyncWorker.Companion.schedule(this);
        } catch (Exception ignored) {
        }

        // Check for app updates
        try {
            // Kept in its own try block, so a scheduling failure still lets the update check run.
            AppUpdater.INSTANCE.checkForUpdates(this);
        } catch (Exception ignored) {
        }

        // Reached even if either startup call threw.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
