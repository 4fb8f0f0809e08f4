package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.colors.ColorRes;

import f5.m_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import r4.l_2;
import r4.q_2;

import s4.n_2;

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
        if (m_2.b(str, "magenta") || m_2.b(str, "azul")) {
            return str;
        }
        return null;
    }

    private final ComponentName component(Context context, String str) {
        // Any value other than "azul" maps to the default launcher component.
        return new ComponentName(context.getPackageName(), m_2.b(str, "azul") ? "com.pelmedor.health.LauncherAzul" : "com.pelmedor.health.LauncherActivity");
    }

    public final String currentColor(Context context) {
        m_2.f(context, "context");
        try {
            // Only an explicitly enabled azul component counts; the default state 0 and any
            // failure read as magenta.
            return context.getPackageManager().getComponentEnabledSetting(component(context, "azul")) == 1 ? "azul" : "magenta";
        } catch (Exception unused) {
            return "magenta";
        }
    }

    public final String savedColor(Context context) {
        m_2.f(context, "context");
        // A missing or unrecognised stored value falls back to magenta.
        String normalize = normalize(prefs(context).getString("cor", null));
        return normalize == null ? "magenta" : normalize;
    }

    public final int colorResId(Context context) {
        m_2.f(context, "context");
        return ContextCompat.getColor(context, m_2.b(savedColor(context), "azul") ? ColorRes.azul : ColorRes.magenta);
    }

    public final void saveColor(Context context, String color) {
        m_2.f(context, "context");
        m_2.f(color, "cor");
        // Unknown colors are dropped, so only valid values are ever stored.
        String normalize = normalize(color);
        if (normalize == null) {
            return;
        }
        // apply writes to disk asynchronously, while the in-memory value is visible at once.
        prefs(context).edit().putString("cor", normalize).apply();
    }

    public final ComponentName launcherComponent(Context context) {
        m_2.f(context, "context");
        return component(context, currentColor(context));
    }

    public final boolean switchColor(Context context, String color) {
        List listOf;
        m_2.f(context, "context");
        m_2.f(color, "cor");
        String normalize = normalize(color);
        // Unknown colors, or the color already shown, return false with no change.
        if (normalize == null || m_2.b(currentColor(context), normalize)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        ComponentName component = component(context, "azul");
        ComponentName component2 = component(context, "magenta");
        // Enabled states: 1 = enabled, 2 = disabled, 0 = manifest default.
        if (m_2.b(normalize, "azul")) {
            // In the per-component path, azul is enabled before magenta is disabled, so both are
            // never disabled at the same time.
            listOf = n_2.i(new l_2[]{q_2.a(component, 1), q_2.a(component2, 2)});
        } else {
            // Both components go back to the manifest default instead of explicit states, so the
            // manifest decides which one shows.
            listOf = n_2.i(new l_2[]{q_2.a(component2, 0), q_2.a(component, 0)});
        }
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                ArrayList arrayList = new ArrayList(n_2.o(listOf, 10));
                Iterator it = listOf.iterator();
                while (it.hasNext()) {
                    l_2 pair = (l_2) it.next();
                    ComponentSettingSupport.prepare();
                    // Flag 1 is PackageManager.DONT_KILL_APP, so the app is not killed while the
                    // change is applied.
                    arrayList.add(ComponentSettingFactory.componentSetting((ComponentName) pair.a(), ((Number) pair.b()).intValue(), 1));
                }
                // On API 33 and later, all changes go in a single call.
                pm.setComponentEnabledSettings(arrayList);
            } else {
                Iterator it2 = listOf.iterator();
                while (it2.hasNext()) {
                    l_2 pair2 = (l_2) it2.next();
                    pm.setComponentEnabledSetting((ComponentName) pair2.a(), ((Number) pair2.b()).intValue(), 1);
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
