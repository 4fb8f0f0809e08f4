package com.pelmedor.health.sync;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import bilingual.LocaleManager;
import com.pelmedor.health.R;
import recursos.LayoutRes;

/**
 * Tela de explicação das permissões pedidas pelo app.
 */
public final class PermissionsRationaleActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context novo) {
        super.attachBaseContext(LocaleManager.wrap(novo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.permissionsRationale);
        // The manifest's label is read in the system's language; the bar follows the app's.
        setTitle(R.string.rationale_title);
    }
}
