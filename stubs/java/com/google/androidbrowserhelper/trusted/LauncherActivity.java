package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN: the Trusted Web Activity library is not served and the browser that shows the page is
 * a host program. This launcher opens the https page it was started with (a notice or a link to a
 * page of the web app), else the start URL of its own manifest entry (meta-data
 * {@link #METADATA_DEFAULT_URL}), lets a subclass change it through {@link #getLaunchingUrl()},
 * hands it to a browser with an ordinary VIEW intent and closes.
 */
public class LauncherActivity extends Activity {
    public static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchingUrl();
        if (url != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException e) {
                Log.w("LauncherActivity", "No browser to open " + url, e);
            }
        }
        finish();
    }

    /** The URL to open: the https page asked for, else the manifest's start URL, else null. */
    protected Uri getLaunchingUrl() {
        Uri asked = getIntent() == null ? null : getIntent().getData();
        if (asked != null && "https".equals(asked.getScheme())) {
            return asked;
        }
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString(METADATA_DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
