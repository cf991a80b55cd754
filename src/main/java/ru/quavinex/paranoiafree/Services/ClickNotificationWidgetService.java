/*
 * Applies the saved lock settings each time it is started, then stops itself. It starts or stops
 * the watcher service according to isMicLocked, sets or lifts the camera restriction through the
 * device policy manager, and refreshes the status notification. If device admin rights are not
 * active, or checking them throws, the camera lock flag is reset to false. In that case a toast
 * shows the admin error if the camera lock had been requested. Preferences are loaded only when
 * the start intent is not null; with a null intent the service only stops.
 */
package ru.quavinex.paranoiafree.Services;

import android.app.AppOpsManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Utils.IntentManager;
import ru.quavinex.paranoiafree.Utils.NotificationTools;

public class ClickNotificationWidgetService extends Service {

    private SharedPreferences sp;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            sp = getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
            handleCommand();
        }
        // Stops after each start, whether or not a command was handled.
        stopSelf();
        return Service.START_STICKY;
    }

    private void handleCommand(){

        // All three flags are read before any are reset, so the toast below reflects the camera
        // lock as it was requested.
        Boolean mic = sp.getBoolean("isMicLocked", false);
        Boolean sms = sp.getBoolean("isSmsLocked", false);
        Boolean cam = sp.getBoolean("isCamLocked", false);

        if (mic){
            IntentManager.startWatcherService(getApplicationContext());
        }else {
            IntentManager.stopWatcherService(getApplicationContext());
        }
        // True means admin rights are missing or the check threw. The flag was already cleared
        // inside the check and is cleared again here.
        if(checkDeviceAdministration()){
            sp.edit().putBoolean("isCamLocked", false).commit();

            if(cam){
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.admin_error), Toast.LENGTH_SHORT);
                toast.show();
            }

        }else{
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mDeviceAdminSample = new ComponentName(getApplicationContext(), AdminReceiver.class);
            // Passes the saved flag directly, so the same call both sets and lifts the
            // restriction.
            mDPM.setCameraDisabled(mDeviceAdminSample, cam);
        }
        // A stored AccessLevel wins. Without one, the level is 2 when mic monitoring is enabled
        // and 1 otherwise; for example, watcher on and no saved level gives 2.
        int defState = 1;
        if (sp.getBoolean("isMicWatcherEnabled",false)) {
            defState = 2;
        }


        int state = sp.getInt("AccessLevel", defState);
        NotificationTools.showNotification(getApplicationContext(),state,null,null);

    }

    //Проверка полномочий
    private Boolean checkDeviceAdministration(){
        // True means the camera cannot be controlled, because admin rights are off or the check
        // failed.
        Boolean res = false;
        DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(this.getApplicationContext(), AdminReceiver.class);
        int mode = 0;
        try {

            // KitKat and below only check the admin state. Newer versions also query the
            // usage-stats app op before the same check.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                //android level 4.4 and below
                if(!mDPM.isAdminActive(mAdminName)){
                    //админские права отключены
                    res = true;
                    //Сброс настройки
                    sp.edit().putBoolean("isCamLocked",false).commit();
                }
            } else {
                //android level 5... and higher
                AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());
                }
                if(!mDPM.isAdminActive(mAdminName)){
                    //админские права отключены
                    res = true;
                    //Сброс настройки
                    sp.edit().putBoolean("isCamLocked",false).commit();
                }
            }

        } catch (Exception e) {
            //Сброс настройки
            sp.edit().putBoolean("isCamLocked",false).commit();
            // Any exception during the check is treated the same as missing admin rights.
            res = true;
        }
        return res;
    }

}
