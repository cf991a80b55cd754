package ru.quavinex.paranoiafree.Utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceChecker {

    /**
     * True while a service of this class runs in the system's list of running services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
