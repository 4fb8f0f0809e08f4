package com.pelmedor.health.prato;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelmedor.health.R;

import bilingual.LocaleManager;

import java.io.File;
import java.util.UUID;

import session.AuthStore;

// Triggered by a widget tap, this brief activity opens only the camera.
// It takes the photo, enqueues the shipment and disappears,
// never passing through the app.
public final class CameraDoPratoActivity extends ComponentActivity {

    private final ActivityResultLauncher<Uri> takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), success -> {
        File photo = this.photoFile;
        // A reported success with an empty file is treated as a failure and the file is deleted
        // below.
        if (success && photo != null && photo.length() > 0) {
            // The random suffix gives each enqueued shipment a distinct id.
            String requestId = "w-" + UUID.randomUUID();
            EnvioDoPrato.UploadScheduler.enfileirarUpload(this, photo, requestId);
            // The toast wording depends on whether the finished shipment will be able to show an
            // alert.
            int ok = NotificationManagerCompat.from(this).areNotificationsEnabled()
                    ? R.string.foto_prato_ok : R.string.foto_prato_ok_sem_alerta;
            Toast.makeText(
                    getApplicationContext(),
                    LocaleManager.text(this, ok),
                    Toast.LENGTH_LONG
            ).show();
        } else if (photo != null) {
            // Camera closed without a photo (or did not open):
            // removes the empty file so it does not clutter the folder.
            photo.delete();
        }
        finish();
    });

    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
        // The photo is taken whether or not notifications were allowed.
        launchCamera();
    });

    private File photoFile;
    private boolean cameraOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated while the camera was open: the result still arrives here,
        // so the camera is not opened again.
        cameraOpen = savedInstanceState != null
                && savedInstanceState.getBoolean("aberta");
        // The path is restored so the result callback after recreation still finds the photo.
        photoFile = (savedInstanceState == null || savedInstanceState.getString("arquivo") == null)
                ? null
                : new File(savedInstanceState.getString("arquivo"));
        if (cameraOpen) {
            return;
        }

        // Without configuration, the app is opened on the plate screen instead of the camera.
        if (!new AuthStore(this).isLoggedIn()) {
            Toast.makeText(
                    getApplicationContext(),
                    LocaleManager.text(this, R.string.tempo_nao_configurado),
                    Toast.LENGTH_LONG
            ).show();
            Navegacao.padrao.abrir(this, "prato");
            finish();
            return;
        }

        // Android 13+: without notification permission, the finished shipment
        // shows no alert. The photo is taken anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The permission result is ignored: the callback opens the camera either way.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            launchCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("aberta", cameraOpen);
        if (photoFile != null) {
            outState.putString("arquivo", photoFile.getAbsolutePath());
        }
    }

    private void launchCamera() {
        try {
            File photosDir = new File(getFilesDir(), "fotos_do_prato");
            // If the folder cannot be created, the failure surfaces below and is handled by the
            // catch.
            photosDir.mkdirs();
            photoFile = new File(photosDir, "camera-" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(
                    this, getString(R.string.authority_prato), photoFile);
            // Set before launching, so a recreation while the camera is up does not open it a
            // second time.
            cameraOpen = true;
            takePictureLauncher.launch(uri);
        } catch (Exception e) {
            Log.w("VitaloPrato", "Nao deu para abrir a camera", e);
            // Removes the file that was just named so no empty placeholder stays behind.
            if (photoFile != null) photoFile.delete();
            Toast.makeText(
                    getApplicationContext(),
                    LocaleManager.text(this, R.string.prato_erro),
                    Toast.LENGTH_LONG
            ).show();
            Navegacao.padrao.abrir(this, "prato");
            finish();
        }
    }
}
