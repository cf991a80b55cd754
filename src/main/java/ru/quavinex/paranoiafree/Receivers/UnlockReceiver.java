/*
 * When the user unlocks the device, restarts the monitoring service if mic watching is enabled in
 * preferences. Screen-on broadcasts and any other action cause no change.
 */
package ru.quavinex.paranoiafree.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import ru.quavinex.paranoiafree.Services.MonitoringService;

public class UnlockReceiver extends BroadcastReceiver {

    /**
     * Public so the Mute runnable can mute the microphone through it.
     */
    public AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = context.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            if(sp.getBoolean("isMicWatcherEnabled",false)){
                context.startService(new Intent(context, MonitoringService.class));
            }
        }
        else if(intent.getAction().equals("android.intent.action.ACTION_SCREEN_ON")) {
        }
    }
}
