package com.pelmedor.health.prato;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import common.AppComponents;

// Opens the app (the launcher entry that is enabled now) on one screen of the web app,
// "https://painel.example/app/?ir=<destino>". Also called AppOpener.
public final class Navegacao {
    public static final Navegacao padrao = new Navegacao();

    private Navegacao() {
    }

    public Intent intent(Context context, String destino) {
        return new Intent()
                .setComponent(AppComponents.INSTANCE.mainActivity(context))
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://painel.example/app/?ir=" + Uri.encode(destino)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void abrir(Context context, String destino) {
        context.startActivity(intent(context, destino));
    }
}
