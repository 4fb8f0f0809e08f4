package app.launcher;

import android.content.ComponentName;
import android.content.pm.PackageManager;

public abstract class ComponentSettingFactory {
    /**
     * i is the new enabled state and i2 the flags, in PackageManager's order.
     */
    public static PackageManager.ComponentEnabledSetting componentSetting(ComponentName componentName, int i, int i2) {
        return new PackageManager.ComponentEnabledSetting(componentName, i, i2);
    }
}
