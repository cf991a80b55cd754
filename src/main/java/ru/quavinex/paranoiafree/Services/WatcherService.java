/*
 * Runs a background loop that every two seconds detects the foreground app, reports it to the open
 * MainActivity, and enables or releases the microphone block according to the shared preferences.
 * onStartCommand reads the preferences into sp, picks a notification level and either starts the
 * loop or, for a whitelisted state, shows level 3 and returns. Each pass of mWatcher re-posts
 * itself on mHandler, so removing that callback is what stops the loop. Block results trigger
 * alert notifications or toasts, each rate-limited by its own timestamp field.
 */
package ru.quavinex.paranoiafree.Services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.quavinex.paranoiafree.Blockers.MicBlocker;
import ru.quavinex.paranoiafree.MainActivity;
import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Utils.NotificationTools;
import ru.quavinex.paranoiafree.Utils.Tools;

public class WatcherService extends Service {
    /**
     * Delay in milliseconds between loop passes.
     */
    private int _INTERVAL = 2000;
    /**
     * -1 means no pending alert window; otherwise the time the current 10 second window began.
     */
    private long latestNotificationTime = -1;
    private long latestToastTime = -1;
    String activePackage, currentLauncher;
    private Handler mHandler = new Handler();
    private SharedPreferences sp;
    private ActivityManager mActivityManager;

    public WatcherService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Recreated here so the loop's callbacks are posted to the thread that creates the
        // service.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // If handleCommand never ran, sp is null and the resulting exception is swallowed along
        // with any other, so super.onDestroy still runs.
        try{
            stopWatcher();
            stopForeground(true);
            NotificationTools.showNotification(this, sp.getInt("AccessLevel", 3), null, null);
        } catch (Exception e){}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; only a non-null
        // intent refreshes mActivityManager.
        if (intent == null) {
            handleCommand();
        } else {
            mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            handleCommand();
        }
        return Service.START_STICKY;
    }

    private void handleCommand() {
        Notification n;
        sp = getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        // Fallback notification level when AccessLevel was never stored: 2 with the mic watcher
        // enabled, 1 otherwise.
        int defState = sp.getBoolean("isMicWatcherEnabled", false) ? 2 : 1;
        n = NotificationTools.getNotification(this, sp.getInt("AccessLevel", defState), null, null);
        if (!sp.getBoolean("in_whitelist", false)) {
            startWatcher();
        } else {
            stopForeground(true);
            NotificationTools.showNotification(this, 3, null, null);
            return;
        }
        NotificationTools.showNotification(this, sp.getInt("AccessLevel", defState), null, null);
        // n is null while the status icon is hidden.
        if (n != null) startForeground(1, n);
        // Removing pending callbacks before running again keeps exactly one scheduled pass, even
        // after startWatcher or a repeated start command.
        restartWatcher();
    }

    /**
     * Returns the package used most recently in the last two seconds of daily usage stats, or ""
     * when none is reported; before Lollipop it takes the top task's package instead.
     */
    private String getActivePackages() {
        String currentApp = "";
        DevicePolicyManager systemService = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(getApplicationContext(), AdminReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 2, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last-used time, so lastKey is the newest app; entries with equal times
                // overwrite each other and the later one in the list wins.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            currentApp = cn.getPackageName();
        }
        return currentApp;
    }

    private void restartWatcher() {
        mHandler.removeCallbacks(mWatcher);
        mWatcher.run();
    }

    private void startWatcher() {
        mWatcher.run();
    }

    private void stopWatcher() {
        MicBlocker.getInstance().unblock(getApplicationContext());
        mHandler.removeCallbacks(mWatcher);
    }

    /**
     * Calls the activity's handler directly rather than queuing the message, so it runs
     * synchronously on this loop's thread.
     */
    private void responseWatcher(String packageName) {
        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            Message msg = new Message();
            msg.obj = packageName;
            if (activity.handler != null) {
                activity.handler.handleMessage(msg);
            }
        }
    }

    /**
     * Resolves the default home app into currentLauncher, then decides whether to alert; note the
     * checks use the activePackage field, not the packageName argument.
     */
    private void callNotify(String packageName) {
        currentLauncher = "";
        PackageManager localPackageManager = getPackageManager();
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        String launcherPackage = localPackageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        currentLauncher = launcherPackage;
        if (sp.getBoolean("notifyParanoia", false)) {
            try {
                ApplicationInfo app = getApplicationContext().getPackageManager().getApplicationInfo(activePackage, 0);
                // With notifyParanoia set, system apps other than the launcher produce no alert.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1 && !activePackage.equals(currentLauncher)) return;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Alerts for foreground apps other than this app and the launcher, or whenever the caller
        // passes "Unknown application".
        if (!activePackage.equals(getApplicationContext().getPackageName()) && !activePackage.equals(currentLauncher) || packageName.equals("Unknown application")) {
            // The first qualifying call only opens a window; a call at least 10 s later alerts and
            // resets it. With a 2 s loop, calls at 0 s and 10 s give one alert, and the next
            // window opens at 12 s.
            if (latestNotificationTime == -1) {
                latestNotificationTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - latestNotificationTime >= 10000) {
                latestNotificationTime = -1;
                // Level 3 suppresses the alert but still consumes the window.
                if (sp.getInt("AccessLevel", 3) != 3) {
                    String message = getResources().getString(R.string.alert_warning);
                    if (packageName.equals("Unknown application") && sp.getInt("AccessLevel", 3) != 3) {
                        message = getResources().getString(R.string.alert_warning_with_restart);
                    }
                    NotificationTools.showAlertNotification(this, Tools.EVENT_MIC, getResources().getString(R.string.app_name) + ": " + packageName, message);
                }
            }
        }
    }

    /**
     * Same 10 second windowing as callNotify, using latestToastTime, and only delivers the toast
     * while MainActivity is open.
     */
    private void callViolation() {
        if (latestToastTime == -1) {
            latestToastTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - latestToastTime >= 10000) {
            latestToastTime = -1;
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                if (sp.getInt("AccessLevel", 3) != 3) {
                    Message msg = new Message();
                    msg.obj = getResources().getString(R.string.alert_mic_cant_be_blocked);
                    activity.handlerToast.handleMessage(msg);
                }
            }
        }
    }

    Runnable mWatcher = new Runnable() {

        // Set once a recording start is attempted, so tryRecordStop only stops a recorder this
        // runnable tried to start.
        Boolean alreadyRecordCall = false;

        @Override
        public void run() {
            int res;
            try {
                activePackage = getActivePackages();
                responseWatcher(activePackage);
                // 1000 is neither RESULT_ERROR nor RESULT_WARNING, so no follow-up runs when block
                // throws InterruptedException.
                res = 1000;
                if (sp.getBoolean("isMicLocked", false) && !sp.getBoolean("in_whitelist", false)) {
                    try {
                        res = MicBlocker.getInstance().block(getApplicationContext());
                    } catch (InterruptedException e) {
                        callNotify(activePackage);
                    }
                    if (res == Tools.RESULT_WARNING) {
                        callNotify("Unknown application");
                    }
                    if (res == Tools.RESULT_ERROR) {
                        callViolation();
                    }
                } else {
                    MicBlocker.getInstance().unblock(getApplicationContext());
                }
            } finally {
                // Re-posting in finally keeps the loop alive even when a pass throws.
                mHandler.postDelayed(mWatcher, _INTERVAL);
            }
        }

        // Failures while configuring or starting the recorder are reported as an alert for an
        // unknown application.
        private void tryRecordStart(MediaRecorder callBlock) {
            alreadyRecordCall = true;
            try {
                callBlock.setAudioSource(MediaRecorder.AudioSource.MIC);
                callBlock.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                callBlock.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                callBlock.setOutputFile("/dev/null");
            } catch (Exception e) {
                callNotify("Unknown application");
            }
            try {
                callBlock.prepare();
                callBlock.start();
            } catch (IllegalStateException | IOException e) {
                callNotify("Unknown application");
            }
        }

        // Errors while stopping or releasing are ignored, and the flag is cleared first, so a
        // second call does nothing.
        private void tryRecordStop(MediaRecorder callBlock) {
            if (alreadyRecordCall) {
                alreadyRecordCall = false;
                try {
                    callBlock.stop();
                    callBlock.reset();
                    callBlock.release();
                } catch (Exception e) {
                }
            }
        }
    };
}
