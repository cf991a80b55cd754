/*
 * Starts and stops the app's background services in pairs. Both start methods skip any service
 * ServiceChecker reports as running, and both pair their service with WatcherSMS. Because of that
 * shared service, stopping either pair also stops WatcherSMS for the other.
 */
package ru.quavinex.paranoiafree.Utils;

import android.content.Context;
import android.content.Intent;

import ru.quavinex.paranoiafree.Services.MonitoringService;
import ru.quavinex.paranoiafree.Services.WatcherSMS;
import ru.quavinex.paranoiafree.Services.WatcherService;

public class IntentManager {
    public static void startWatcherService(Context c) {
        if (!ServiceChecker.isServiceRunning(c, WatcherService.class)) {
            Intent wService = new Intent(c, WatcherService.class);
            c.startService(wService);
        }
        if (!ServiceChecker.isServiceRunning(c, WatcherSMS.class)) {
            Intent sService = new Intent(c, WatcherSMS.class);
            c.startService(sService);
        }
    }

    /**
     * Stops both services unconditionally; stopping a service that is not running does nothing.
     */
    public static void stopWatcherService(Context c) {
        Intent wService = new Intent(c, WatcherService.class);
        c.stopService(wService);
        Intent sService = new Intent(c, WatcherSMS.class);
        c.stopService(sService);
    }

    public static void startMonitoringService(Context c) {
        if (!ServiceChecker.isServiceRunning(c, MonitoringService.class)) {
            Intent wService = new Intent(c, MonitoringService.class);
            c.startService(wService);
        }
        if (!ServiceChecker.isServiceRunning(c, WatcherSMS.class)) {
            Intent sService = new Intent(c, WatcherSMS.class);
            c.startService(sService);
        }
    }

    public static void stopMonitoringService(Context c) {
        Intent wService = new Intent(c, MonitoringService.class);
        c.stopService(wService);
        Intent sService = new Intent(c, WatcherSMS.class);
        c.stopService(sService);
    }
}
