/*
 * Lists installed packages as App models with label, icon and requested permissions, and answers
 * whether a given package is in that list. The filter leaves out only system packages, other than
 * this app, that are granted both RECORD_AUDIO and CAMERA; all other packages are kept.
 */
package ru.quavinex.paranoiafree.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavinex.paranoiafree.Models.App;

public class InstalledApps {

    private Context mContext;

    public InstalledApps(Context context) {
        mContext = context;
    }

    public ArrayList<App> getAppsByPermission() {
        final PackageManager packageManager = mContext.getPackageManager();
        final ArrayList<App> appsWhichUsedPermission = new ArrayList<App>();
        final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo appPackageInfo : packageInfos) {
            if (((appPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) &&
                    !appPackageInfo.packageName.equals(mContext.getPackageName()) &&
                    (packageManager.checkPermission(Manifest.permission.RECORD_AUDIO, appPackageInfo.packageName) == PackageManager.PERMISSION_GRANTED) &&
                    (packageManager.checkPermission(Manifest.permission.CAMERA, appPackageInfo.packageName) == PackageManager.PERMISSION_GRANTED)
            )
                continue;
            String appName = appPackageInfo.applicationInfo.loadLabel(packageManager).toString();
            String appPackage = appPackageInfo.packageName;
            Drawable icon = null;
            try {
                // The icon stays null when the package disappears between listing and lookup.
                icon = packageManager.getApplicationIcon(appPackage);
            } catch (PackageManager.NameNotFoundException e) {
            }
            App InstApp = new App(appName, icon, appPackage, false);
            // Packages that request no permissions keep the App's default permission list.
            if (appPackageInfo.requestedPermissions != null)
                InstApp.setAppPermissions(Arrays.asList(appPackageInfo.requestedPermissions));
            appsWhichUsedPermission.add(InstApp);
        }
        return appsWhichUsedPermission;
    }

    /**
     * Rebuilds the whole package list on every call and stops at the first match.
     */
    public boolean withPermission(String packageName) {
        boolean exist = false;
        for (App app : getAppsByPermission())
            if (app.getPackageName().equals(packageName)) {
                exist = true;
                break;
            }

        return exist;
    }

}
