package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ContextChecks {
    /** True when the package manager knows the package, which is how a printer service is found. */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
