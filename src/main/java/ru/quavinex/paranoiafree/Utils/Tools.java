/*
 * Holds the preference keys and numeric codes shared across the app, plus the state machine that
 * applies them to the camera and the microphone services. unionState folds the lock flags into one
 * theme code. refreshServices reads that code and IN_WHITELIST, then enables or disables the
 * camera through the device admin and starts or stops the microphone services, with
 * checkDeviceAdministration guarding each camera call. changeStateByForegroundTask records each
 * new foreground package, sets IN_WHITELIST from the database list and then calls refreshServices.
 * setMicrophoneState and setMicrophoneWatcherState leave at most one of MIC_LOCKED and
 * MIC_WATCHER_ENABLED true after each call.
 */
package ru.quavinex.paranoiafree.Utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.List;

import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Receivers.AdminReceiver;

public class Tools {
    // Application String constants.
    public static final String TAG = "PARANOIAFREE_PREFERENCE";

    /**
     * Written by changeStateByForegroundTask. When it is true, refreshServices unblocks the camera
     * and stops both microphone services, and getNotification shows the THEME_UNSAFE icon.
     */
    public static final String IN_WHITELIST = "in_whitelist";
    public static final String KILL_BACKGROUND = "killBackground";
    public static final String SETTINGS_LEVEL_NOTIFICATION = "notifyParanoia";
    public static final String SETTINGS_LEVEL_TOAST = "toastParanoia";
    public static final String SETTINGS_NOTIFY = "notifyIsEnabled";
    public static final String SETTINGS_SOUND = "notifySound";
    public static final String SETTINGS_VIBRO = "notifyVibration";
    /**
     * Read with default true; when false, getNotification cancels the status notification instead
     * of building it.
     */
    public static final String SETTINGS_NOTIFY_ICON = "notifyisonhide";
    public static final String SETTINGS_MIC_IN_MONITORING = "mic_in_monitoring";
    public static final String SETTINGS_WIFI_ON = "wifi_automaticaly_on";
    public static final String SETTINGS_LTE_ON = "lte_automaticaly_on";
    public static final String SETTINGS_FREQUENCY = "frequency";
    public static final String SETTINGS_LTE_ROOT_WARNING = "lte_root_warning";

    public static final String MIC_LOCKED = "isMicLocked";
    public static final String MIC_WATCHER_ENABLED = "isMicWatcherEnabled";
    public static final String SMS_LOCKED = "isSmsLocked";
    public static final String CAM_LOCKED = "isCamLocked";
    public static final String WIFI_LOCKED = "isWiFiLocked";
    public static final String LTE_LOCKED = "isLteLocked";
    public static final String UNDEFINED = "Unknown application";
    public static final String PROXOMITY_SENSOR = "proximitySensorStateChange";
    // Call Monitoring
    public static final String CALL_IN_PROGRESS = "callInProgress";
    public static final String CALL_ALERT_SHOW =  "call_alert_show";
    public static final String MODULE_ON_SMS = "module_sms_on";
    public static final String MODULE_ON_CAM = "module_cam_on";
    public static final String MODULE_ON_WIFI = "module_wifi_on";
    public static final String MODULE_ON_LTE = "module_lte_on";
    public static final String MODULE_ON_GPS = "module_gps_on";
    public static final String MODULE_ON_MIC = "module_mic_on";

    //result types
    public static final int RESULT_SUCCESS = 10;
    public static final int RESULT_WARNING = 1;
    public static final int RESULT_ERROR = 0;

    /**
     * Read with default 3 in changeStateByForegroundTask. At 3, a foreground change is recorded
     * and the method returns false without touching the whitelist or the services.
     */
    public static final String ACC_LEVEL = "AccessLevel";

    public static final int EVENT_MIC = 1;
    public static final int EVENT_SMS = 2;
    public static final int EVENT_CAM = 3;
    public static final int EVENT_WIFI = 4;
    public static final int EVENT_LTE = 5;
    public static final int EVENT_GPS = 6;
    public static final int EVENT_CALL = 7;

    public static final int THEME_DEFAULT = 0;
    // Application icons;
    public static final int THEME_SAFE_LOCK = 1;
    public static final int THEME_SAFE_MON = 2;
    public static final int THEME_UNSAFE = 3;
    public static final int THEME_WARNING = 4;
    public static final int THEME_ALERT = 5;

    private static int sTheme;

    /**
     * Examples: mic, SMS and camera all locked with the watcher off gives THEME_SAFE_LOCK. Watcher
     * on with SMS and camera locked gives THEME_SAFE_MON, because the watcher can stand in for the
     * mic lock. Only SMS locked gives THEME_WARNING, and nothing set gives THEME_UNSAFE.
     */
    public static int unionState(SharedPreferences sp) {
        Boolean micState = sp.getBoolean(MIC_LOCKED, false);
        Boolean smsState = sp.getBoolean(Tools.SMS_LOCKED, false);
        Boolean cameraState = sp.getBoolean(Tools.CAM_LOCKED, false);
        Boolean micWatcherState = sp.getBoolean(Tools.MIC_WATCHER_ENABLED, false);

        Boolean state = (micState || micWatcherState) && smsState && cameraState;
        Boolean warning = micState || smsState || cameraState || micWatcherState;

        return state ? micWatcherState ? Tools.THEME_SAFE_MON : Tools.THEME_SAFE_LOCK
                : warning ? Tools.THEME_WARNING : Tools.THEME_UNSAFE;
    }

    /**
     * True only when checkSelfPermission reports PACKAGE_USAGE_STATS as granted to this app.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        return ContextCompat.checkSelfPermission(mContext, "android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED;
    }


// Foreground task ----------------------------------------------------------------------------------------------------------------------------------//
    /**
     *<p>
     * Перехват событий(смена приложений)
     * если активное приложение сменилось и защита включена, возвращаем <b>TRUE</b>
     *</p>
     */
    public static boolean changeStateByForegroundTask(Context context, String packageName){
        boolean result = false;
        final DevicePolicyManager mDPM = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName mAdminName = new ComponentName(context, AdminReceiver.class);

        // The app's own package and an empty name are ignored, so switching into this app never
        // changes the whitelist state.
        if (!packageName.equals("ru.quavinex.paranoiafree") && !packageName.equals("")) {
            DatabaseHelper db = new DatabaseHelper(context);
            SharedPreferences sp = context.getSharedPreferences(Tools.TAG, Context.MODE_PRIVATE);
            List<String> allowedPackages = db.getAppStringArray();
            // The stored lastActivePackage filters repeats: the same package reported twice in a
            // row returns false on the second call.
            String lastActivePackage = sp.getString("lastActivePackage", "");
            if (!lastActivePackage.equals(packageName)) {

                Boolean dbAccess = allowedPackages.contains(packageName);
                // Whether the previous app was whitelisted decides the toast below.
                Boolean dbAccessPrev = allowedPackages.contains(lastActivePackage);

                lastActivePackage = packageName;
                // The new package is stored before the level check, so even at level 3 a later
                // switch is compared against it.
                sp.edit().putString("lastActivePackage", lastActivePackage).commit();
                int AccessLevel = sp.getInt(Tools.ACC_LEVEL, 3);

                if (AccessLevel == 3) {
                    result = false;
                } else {
                    if (dbAccess) {
                        sp.edit().putBoolean(Tools.IN_WHITELIST, true).commit();
                        // Entering a whitelisted app unblocks the camera at once, before
                        // refreshServices runs; the same admin check as there guards the call.
                        if (!checkDeviceAdministration(context, sp, mDPM)) {
                            mDPM.setCameraDisabled(mAdminName, false);
                        }
                    } else {
                        sp.edit().putBoolean(Tools.IN_WHITELIST, false).commit();
                    }

                    // Example: moving from whitelisted A to plain B shows the enabled message,
                    // plain B to whitelisted A shows the disabled one, and plain to plain shows
                    // none.
                    if (dbAccess) {
                        NotificationTools.showToast(context, context.getResources().getString(R.string.whitelist_paranoia_disabled));
                    } else if (dbAccessPrev) {
                        NotificationTools.showToast(context, context.getResources().getString(R.string.whitelist_paranoia_enabled));
                    }
                    // refreshServices reads the IN_WHITELIST value committed above, so that commit
                    // must come first.
                    refreshServices(context, sp, mDPM);
                    result = true;
                }
            }
        }
        return result;
    }//changeStateByForegroundTask()

/**
 * <p>
 * StateMachine!
 * /refreshServices/
 * Обновление состояния сервисов
 * </p>
 */
public final static void refreshServices(Context mContext, SharedPreferences sp, DevicePolicyManager mDPM) {

    // AccessLevel here is the unionState theme code, not the ACC_LEVEL preference; 3 is
    // THEME_UNSAFE, meaning no lock flag is set.
    ComponentName mAdminName = new ComponentName(mContext, AdminReceiver.class);

    int AccessLevel = Tools.unionState(sp);

    // The whitelist overrides any lock flags: the camera is unblocked and both microphone services
    // are stopped.
    if (sp.getBoolean(Tools.IN_WHITELIST, false)) {

        // checkDeviceAdministration returns false only when the admin is active, so the camera
        // call runs only then. Otherwise CAM_LOCKED has just been committed as false.
        if (!checkDeviceAdministration(mContext, sp, mDPM)) {
            mDPM.setCameraDisabled(mAdminName, false);
        }

        IntentManager.stopWatcherService(mContext);
        IntentManager.stopMonitoringService(mContext);

    } else {

        if (AccessLevel == 3) {

            if (!checkDeviceAdministration(mContext, sp, mDPM)) {
                mDPM.setCameraDisabled(mAdminName, false);
            }

            IntentManager.stopWatcherService(mContext);
            IntentManager.stopMonitoringService(mContext);

        } else {
            // With the admin active, the camera follows CAM_LOCKED: true disables it and false
            // enables it.
            if (!checkDeviceAdministration(mContext, sp, mDPM)) {
                if (sp.getBoolean(Tools.CAM_LOCKED, false)) {
                    mDPM.setCameraDisabled(mAdminName, true);
                } else {
                    mDPM.setCameraDisabled(mAdminName, false);
                }
            }

            // Watcher mode takes precedence, and setMicrophoneWatcherState also clears MIC_LOCKED.
            // Without it, the watcher service follows MIC_LOCKED through setMicrophoneState.
            if (sp.getBoolean(Tools.MIC_WATCHER_ENABLED, false)) {
                setMicrophoneWatcherState(mContext, sp, true);
            } else {
                setMicrophoneState(mContext, sp, sp.getBoolean(Tools.MIC_LOCKED, false));
            }
        }
    }
}

    /**
     * <p>
     * /checkDeviceAdministration/
     * Проверка прав доступа
     * </p>
     */
public static Boolean checkDeviceAdministration(Context mContext, SharedPreferences sp, DevicePolicyManager mDPM){
    // Returns true when the admin component is inactive or any exception is thrown, and in both
    // cases commits CAM_LOCKED as false so later reads see the camera unlocked. Returns false only
    // when the admin is active.
    ComponentName mAdminName = new ComponentName(mContext, AdminReceiver.class);

    Boolean res = false;
    try {

        // Both version branches test isAdminActive the same way; after KITKAT the usage-stats app
        // op is also queried first.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!mDPM.isAdminActive(mAdminName)) {
                res = true;
                sp.edit().putBoolean(Tools.CAM_LOCKED, false).commit();
            }

        } else {
            AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mode = appOps.checkOpNoThrow("android:get_usage_stats",
                        android.os.Process.myUid(), mContext.getPackageName());
            }
            if (!mDPM.isAdminActive(mAdminName)) {
                res = true;
                sp.edit().putBoolean(Tools.CAM_LOCKED, false).commit();
            }
        }
    } catch (Exception e) {
        sp.edit().putBoolean(Tools.CAM_LOCKED, false).commit();
        res = true;
    }
    return res;
}

    /**
     * <p>
     * Установка состояния микрофона
     * </p>
     */
// state microphone ------------------------------------------------------------------------------------------------------------//
    public static void setMicrophoneState(Context context, SharedPreferences sp, Boolean state) {
        // true starts the watcher service and clears MIC_WATCHER_ENABLED. false only stops the
        // service and leaves MIC_WATCHER_ENABLED unchanged. MIC_LOCKED is written last in both
        // cases.
        if (state) {
            IntentManager.startWatcherService(context);

        } else {
            IntentManager.stopWatcherService(context);
        }

        boolean micWatcherState = sp.getBoolean(Tools.MIC_WATCHER_ENABLED, false);

        if (state) {
            if (micWatcherState) {
                sp.edit().putBoolean(Tools.MIC_WATCHER_ENABLED, false).commit();
            }
        }
        sp.edit().putBoolean(Tools.MIC_LOCKED, state).commit();
    }

    /**
     * <p>
     * Установка состояния наблюдателя.
     * </p>
     */
    public static void setMicrophoneWatcherState(Context context, SharedPreferences sp, Boolean state) {
        // Turning the watcher on first stops the watcher service used by setMicrophoneState, then
        // starts the monitoring service. Turning it off only stops the monitoring service.
        // MIC_LOCKED is cleared either way.
        if (state) {
            IntentManager.stopWatcherService(context);
        }

        sp.edit().putBoolean(Tools.MIC_LOCKED, false).commit();

        sp.edit().putBoolean(Tools.MIC_WATCHER_ENABLED, state).commit();

        if (state) {

            IntentManager.startMonitoringService(context);

        } else {

            IntentManager.stopMonitoringService(context);

        }
    }

    public static Boolean
    checkMarshMallowPermissionsMic(Context context) {
        // Above LOLLIPOP_MR1, that is from API 23 where runtime permissions apply, RECORD_AUDIO
        // must be granted; older versions always return true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     * Проверка наличия разрешения API 23+
     * </p>
     */
    public static boolean hasPermissions(Context context, @NonNull String... permissions) {
        // Below M every request counts as granted. From M on, the first missing permission returns
        // false, and an empty list returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
