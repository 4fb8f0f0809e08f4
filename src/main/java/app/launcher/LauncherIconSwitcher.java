/*
 * Switches the launcher icon between two colors, magenta and azul, by enabling and disabling two
 * launcher activity components, and separately stores a chosen color in shared preferences. The
 * live color is read back from the azul component's enabled state, while savedColor reads the
 * preference; switchColor does not write the preference, so the two can differ. normalize gates
 * every input: any string other than the two color names becomes null and the call does nothing.
 */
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

public final class LauncherIconSwitcher {
    public static final LauncherIconSwitcher INSTANCE = new LauncherIconSwitcher();

    private LauncherIconSwitcher() {
    }

    private final SharedPreferences prefs(Context context) {
        // Taken from the application context, so every caller shares one preferences file whatever
        // context it passes.
        return context.getApplicationContext().getSharedPreferences("pelmedor_cor", Context.MODE_PRIVATE);
    }

    public final String normalize(String color) {
        if ("magenta".equals(color) || "azul".equals(color)) {
            return color;
        }
        return null;
    }

    /**
     * Only azul maps to its own component; any other value, null included, maps to the default
     * launcher activity.
     */
    private final ComponentName component(Context context, String color) {
        return new ComponentName(context.getPackageName(), "azul".equals(color) ? "com.pelmedor.health.LauncherAzul" : "com.pelmedor.health.LauncherActivity");
    }

    public final String currentColor(Context context) {
        try {
            // Only an explicitly enabled azul component counts; the default state and any
            // failure read as magenta.
            return context.getPackageManager().getComponentEnabledSetting(component(context, "azul")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "azul" : "magenta";
        } catch (Exception unused) {
            return "magenta";
        }
    }

    public final String savedColor(Context context) {
        // A missing or unrecognized stored value falls back to magenta.
        String normalize = normalize(prefs(context).getString("cor", null));
        return normalize == null ? "magenta" : normalize;
    }

    public static int savedColorValue(Context context) {
        // Uses the saved preference, not the live launcher state, to pick the color resource.
        return ContextCompat.getColor(context, "azul".equals(INSTANCE.savedColor(context)) ? ColorRes.azul : ColorRes.magenta);
    }

    public final void saveColor(Context context, String color) {
        String normalize = normalize(color);
        if (normalize == null) {
            return;
        }
        prefs(context).edit().putString("cor", normalize).apply();
    }

    public static ComponentName launcherComponent(Context context) {
        // Names the launcher component that matches the live color, not the saved one.
        return INSTANCE.component(context, INSTANCE.currentColor(context));
    }

    public final boolean switchColor(Context context, String color) {
        List<Pair<ComponentName, Integer>> changes;
        String normalize = normalize(color);
        // Returns false with no change for an unknown color or when the launcher already shows the
        // requested one.
        if (normalize == null || Objects.equals(currentColor(context), normalize)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        ComponentName azul = component(context, "azul");
        ComponentName magenta = component(context, "magenta");
        // For azul the azul component is enabled before the magenta one is disabled; for magenta
        // both return to their default state, which currentColor reads as magenta.
        if ("azul".equals(normalize)) {
            changes = Arrays.asList(new Pair<>(azul, PackageManager.COMPONENT_ENABLED_STATE_ENABLED), new Pair<>(magenta, PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        } else {
            changes = Arrays.asList(new Pair<>(magenta, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT), new Pair<>(azul, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT));
        }
        try {
            // From Android 13 both changes go in one setComponentEnabledSettings call; earlier
            // they are applied one at a time in list order. DONT_KILL_APP keeps the app process
            // running through the change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                List<PackageManager.ComponentEnabledSetting> settings = new ArrayList<>(changes.size());
                for (Pair<ComponentName, Integer> change : changes) {
                    settings.add(ComponentSettingFactory.componentSetting(change.getFirst(), change.getSecond(), PackageManager.DONT_KILL_APP));
                }
                pm.setComponentEnabledSettings(settings);
            } else {
                for (Pair<ComponentName, Integer> change : changes) {
                    pm.setComponentEnabledSetting(change.getFirst(), change.getSecond(), PackageManager.DONT_KILL_APP);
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
