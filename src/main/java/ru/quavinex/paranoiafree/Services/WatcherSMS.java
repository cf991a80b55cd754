/*
 * Watches the SMS content provider for exactly the life of the service: onCreate registers an
 * observer and onDestroy unregisters the same instance. On each change the observer rereads the
 * preference file. It posts one alert when the SMS lock flag is set and the whitelist flag is not.
 */
package ru.quavinex.paranoiafree.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Utils.NotificationTools;
import ru.quavinex.paranoiafree.Utils.Tools;

/**
 * Runs beside WatcherService or MonitoringService. While it runs it observes the SMS provider and
 * alerts on a change while SMS is locked and the front app is not whitelisted.
 */
public class WatcherSMS extends Service {

    private ContentObserver smsObserver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // new Handler() binds to the looper of the thread running onCreate, which is the main one
        // for a service, so onChange runs there.
        smsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                SharedPreferences sp = getSharedPreferences(Tools.TAG, Context.MODE_PRIVATE);
                // Both flags are read afresh at every change and default to false, so with nothing
                // stored no alert is posted.
                if (sp.getBoolean(Tools.SMS_LOCKED, false) && !sp.getBoolean(Tools.IN_WHITELIST, false)) {
                    NotificationTools.showAlertNotification(getApplicationContext(), Tools.EVENT_SMS,
                            getString(R.string.app_name), getString(R.string.alert_sms));
                }
            }
        };
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(smsObserver);
        super.onDestroy();
    }
}
