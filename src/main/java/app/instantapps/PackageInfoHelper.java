/*
 * Wraps a context's package manager to look up application info, labels and package info, and
 * checks whether a package name belongs to a given uid. The lookups let NameNotFoundException
 * reach the caller; isCallerPackage turns a mismatch into false instead of throwing.
 */
package app.instantapps;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageInfoHelper {
    protected final Context context;

    public PackageInfoHelper(Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Fetches the ApplicationInfo with no flags, then asks the package manager for its label,
        // so an unknown package fails with NameNotFoundException.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Reports whether package packageName belongs to uid; false on any mismatch.
     */
    public final boolean isCallerPackage(int uid, String packageName) {
        // Before KitKat the uid's package list is scanned by hand; from KitKat on,
        // AppOpsManager.checkPackage does the check and signals a mismatch with SecurityException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Scans every package that shares the uid; a null packageName or an unknown uid gives false.
            String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packagesForUid != null) {
                for (String sharedPackage : packagesForUid) {
                    if (packageName.equals(sharedPackage)) {
                        return true;
                    }
                }
            }
            return false;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                appOpsManager.checkPackage(uid, packageName);
                return true;
            }
            // A missing AppOps service is not caught below, so this NullPointerException reaches
            // the caller rather than becoming false.
            throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        } catch (SecurityException unused) {
            return false;
        }
    }
}
