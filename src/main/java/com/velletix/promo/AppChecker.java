/*
 * Reports whether a package is installed by asking PackageManager for its info; a
 * NameNotFoundException means absent, and the returned info is ignored.
 */
package com.velletix.promo;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppChecker {

    public static boolean isInstalled(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
