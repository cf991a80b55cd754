/*
 * Reports one running package name through ActivityManager, using the context given at
 * construction.
 */
package ru.quavinex.paranoiafree.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class RunningApps {

    private static final String TAG = RunningApps.class.getSimpleName();

    private Context mContext;
    private ActivityManager mActivityManager;

    public RunningApps(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Above KITKAT_WATCH, the process name of the first entry from getRunningAppProcesses is used,
     * and any exception there, such as a null or empty list, leaves "Unknown". Older versions take
     * the top activity's package from the first running task, and an empty task list also gives
     * "Unknown".
     */
    public String getRunningPackage() {
        String res = "Unknown";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                res = mActivityManager.getRunningAppProcesses().get(0).processName;
            } catch (Exception e) {
            }
        } else {
            List<ActivityManager.RunningTaskInfo> infoPack = mActivityManager.getRunningTasks(1);
            if (infoPack.size() > 0) {
                res = infoPack.get(0).topActivity.getPackageName();
            }
        }
        return res;
    }// getRunningPackage()
}
