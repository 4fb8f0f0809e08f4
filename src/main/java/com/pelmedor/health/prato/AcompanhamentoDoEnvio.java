package com.pelmedor.health.prato;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

// Follows the photo that has just been queued: the widget shows "sending" and is redrawn at each
// change of the upload's work, until it ends. Called on the main thread.
public final class AcompanhamentoDoEnvio {
    private AcompanhamentoDoEnvio() {
    }

    public static void iniciar(Context context, String envio) {
        Context app = context.getApplicationContext();
        ShipmentState.INSTANCE.comecar(app, envio, System.currentTimeMillis());
        redesenhar(app);
        LiveData<List<WorkInfo>> subida =
                WorkManager.getInstance(app).getWorkInfosForUniqueWorkLiveData("prato_" + envio);
        subida.observeForever(new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> infos) {
                redesenhar(app);
                boolean terminou = !infos.isEmpty();
                for (WorkInfo info : infos) {
                    terminou &= info.getState().isFinished();
                }
                if (terminou) {
                    subida.removeObserver(this);
                }
            }
        });
    }

    /** Redraws the plate widgets (and the three-in-one). */
    public static void redesenhar(Context context) {
        WidgetDoPrato.Companion.refreshAll(context);
    }
}
