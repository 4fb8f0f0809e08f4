package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.colors.ColorRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Picks which of two launcher components is enabled, and separately stores a preferred color.
 */
public final class LauncherIconSwitcher {
    public static final LauncherIconSwitcher INSTANCE = new LauncherIconSwitcher();

    private LauncherIconSwitcher() {
    }

    private final SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("pelmedor_cor", 0);
    }

    /**
     * Only "magenta" and "azul" pass; anything else, null included, becomes null.
     */
    public final String normalize(String str) {
        if (Intrinsics.areEqual(str, "magenta") || Intrinsics.areEqual(str, "azul")) {
            return str;
        }
        return null;
    }

    private final ComponentName component(Context context, String str) {
        // Any value other than "azul" maps to the default launcher component.
        return new ComponentName(context.getPackageName(), Intrinsics.areEqual(str, "azul") ? "com.pelmedor.health.LauncherAzul" : "com.pelmedor.health.LauncherActivity");
    }

    public final String currentColor(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Only an explicitly enabled azul component counts; the default state 0 and any
            // failure read as magenta.
            return context.getPackageManager().getComponentEnabledSetting(component(context, "azul")) == 1 ? "azul" : "magenta";
        } catch (Exception unused) {
            return "magenta";
        }
    }

    public final String savedColor(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A missing or unrecognised stored value falls back to magenta.
        String normalize = normalize(prefs(context).getString("cor", null));
        return normalize == null ? "magenta" : normalize;
    }

    public static int colorResId(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return ContextCompat.getColor(context, Intrinsics.areEqual(INSTANCE.savedColor(context), "azul") ? ColorRes.azul : ColorRes.magenta);
    }

    public final void saveColor(Context context, String color) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(color, "cor");
        // Unknown colors are dropped, so only valid values are ever stored.
        String normalize = normalize(color);
        if (normalize == null) {
            return;
        }
        // apply writes to disk asynchronously, while the in-memory value is visible at once.
        prefs(context).edit().putString("cor", normalize).apply();
    }

    public static ComponentName launcherComponent(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return INSTANCE.component(context, INSTANCE.currentColor(context));
    }

    public final boolean switchColor(Context context, String color) {
        List listOf;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(color, "cor");
        String normalize = normalize(color);
        // Unknown colors, or the color already shown, return false with no change.
        if (normalize == null || Intrinsics.areEqual(currentColor(context), normalize)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        ComponentName component = component(context, "azul");
        ComponentName component2 = component(context, "magenta");
        // Enabled states: 1 = enabled, 2 = disabled, 0 = manifest default.
        if (Intrinsics.areEqual(normalize, "azul")) {
            // In the per-component path, azul is enabled before magenta is disabled, so both are
            // never disabled at the same time.
            listOf = CollectionsKt.listOf(new Pair[]{TuplesKt.to(component, 1), TuplesKt.to(component2, 2)});
        } else {
            // Both components go back to the manifest default instead of explicit states, so the
            // manifest decides which one shows.
            listOf = CollectionsKt.listOf(new Pair[]{TuplesKt.to(component2, 0), TuplesKt.to(component, 0)});
        }
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(listOf, 10));
                Iterator it = listOf.iterator();
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    // Flag 1 is PackageManager.DONT_KILL_APP, so the app is not killed while the
                    // change is applied.
                    arrayList.add(ComponentSettingFactory.componentSetting((ComponentName) pair.getFirst(), ((Number) pair.getSecond()).intValue(), 1));
                }
                // On API 33 and later, all changes go in a single call.
                pm.setComponentEnabledSettings(arrayList);
            } else {
                Iterator it2 = listOf.iterator();
                while (it2.hasNext()) {
                    Pair pair2 = (Pair) it2.next();
                    pm.setComponentEnabledSetting((ComponentName) pair2.getFirst(), ((Number) pair2.getSecond()).intValue(), 1);
                }
            }
            Log.i("LumaCor", "Icone do lancador trocado para " + normalize + ".");
            return true;
        } catch (Exception e) {
            Log.w("LumaCor", "Nao foi possivel trocar o icone do lancador", e);
            return false;
        }
    }
}
