/*
 * Restores the app's protections from saved preferences when boot completes. It first starts the
 * monitoring service if mic watching is enabled, and the watcher service if not. Then, depending
 * on the combined state from Tools.unionState, it either clears the camera restriction and stops
 * both services, or applies the saved camera lock through the device policy manager and starts the
 * matching mic service again. Camera changes are made only when Tools.checkDeviceAdministration
 * returns false. For any other action, the preferences and policy objects are read and nothing
 * else happens.
 */
package ru.quavinex.paranoiafree.Receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.quavinex.paranoiafree.Services.MonitoringService;
import ru.quavinex.paranoiafree.Services.WatcherService;
import ru.quavinex.paranoiafree.Utils.IntentManager;
import ru.quavinex.paranoiafree.Utils.Tools;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = context.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        int state = Tools.unionState(sp);
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The DevicePolicyManager camera calls below act on behalf of this admin component.
        ComponentName mAdminName = new ComponentName(context, AdminReceiver.class);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // Runs before the state check. When the state is 3, the branch below then stops both
            // services again.
            if (sp.getBoolean("isMicWatcherEnabled",false)) {
                context.startService(new Intent(context, MonitoringService.class));
            } else {
                context.startService(new Intent(context, WatcherService.class));
            }

            // State 3 clears the camera restriction and stops both services. Any other value
            // applies the saved locks.
            if(state== 3)
            {
                if(!Tools.checkDeviceAdministration(context, sp, mDPM)){
                    //снимаем блокировку с камеры
                    mDPM.setCameraDisabled(mAdminName, false);
                }
                //Останавливаем сервис блокировки
                IntentManager.stopWatcherService(context);
                //Останавливаем сервис мониторинга
                IntentManager.stopMonitoringService(context);

            }else{

                // The camera restriction follows the saved isCamLocked flag and defaults to
                // unlocked when the key is absent.
                if(!Tools.checkDeviceAdministration(context, sp, mDPM)){
                    if(sp.getBoolean("isCamLocked",false)){
                        //включаем блокировку с камеры
                        mDPM.setCameraDisabled(mAdminName, true);
                    }else {
                        //снимаем блокировку с камеры
                        mDPM.setCameraDisabled(mAdminName, false);

                    }
                }

                // Monitoring takes precedence. The watcher service starts only when monitoring is
                // off and the mic lock is saved as on.
                if (sp.getBoolean("isMicWatcherEnabled",false)) {
                    context.startService(new Intent(context, MonitoringService.class));
                } else {//Если включена только блокировка - запускаем блокировку
                    if(sp.getBoolean("isMicLocked",false))  {
                        //запускаем сервис блокировки
                        context.startService(new Intent(context, WatcherService.class));

                    }
                }

            }

        }
    }
}
