/*
 * Holds a launcher icon resource id in a mutable static int field.
 */
package app.res;

public abstract class ResourceIds {
    public static int launcherIcon = 2131230799;
}
