package common;

import android.content.ComponentName;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import app.launcher.LauncherIconSwitcher;

/**
 * Componentes do app que os widgets abrem.
 */
public final class AppComponents {
    public static final AppComponents INSTANCE = new AppComponents();

    private AppComponents() {
    }

    /** The launcher entry enabled now (LauncherActivity or LauncherAzul, as the chosen colour). */
    public ComponentName mainActivity(Context context) {
        return LauncherIconSwitcher.launcherComponent(context);
    }

    /** The app's own night-mode setting (AppCompatDelegate.MODE_NIGHT_*); unspecified follows the system. */
    public int ajustes(Context context) {
        return AppCompatDelegate.getDefaultNightMode();
    }
}
