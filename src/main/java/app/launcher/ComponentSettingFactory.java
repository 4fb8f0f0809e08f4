/*
 * Builds a PackageManager.ComponentEnabledSetting from a component, its new enabled state and
 * flags, for batch state changes.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.pm.PackageManager;

public abstract class ComponentSettingFactory {
    public static PackageManager.ComponentEnabledSetting componentSetting(ComponentName componentName, int newState, int flags) {
        return new PackageManager.ComponentEnabledSetting(componentName, newState, flags);
    }
}
