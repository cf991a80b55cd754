/*
 * Saves a callInProgress flag in the app's preferences, so the app can tell whether a phone call
 * is active. Each phone-state broadcast that reports off-hook or idle updates the flag.
 */
package ru.quavinex.paranoiafree.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

    private Context mContext;
    private SharedPreferences sp;

    /**
     * commit writes synchronously, so the flag is stored before onReceive returns.
     */
    private void SetCallInProgress (Boolean flag){
        //Сохраняем - идет ли звонок
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("callInProgress", flag).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        // Opens the same PARANOIAFREE_PREFERENCE file that the other receivers and services here
        // use.
        sp = mContext.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        String stringState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // Ringing leaves the saved flag unchanged; only off-hook and idle update it.
        if(stringState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
        }

        if(stringState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
            //Идет вызов
            SetCallInProgress(true);
        }
        if(stringState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            //Не идет вызов
            SetCallInProgress(false);
        }
    }

}
