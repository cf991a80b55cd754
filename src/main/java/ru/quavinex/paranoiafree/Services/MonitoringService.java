/*
 * Runs as a sticky service. Every 7 seconds it looks up the most recently used app package and
 * passes it to the main screen's handler if that screen exists. While mic watching is on and the
 * in_whitelist preference is false, it also test-records from the microphone and raises an alert
 * notification when the test fails. The repeating Runnable reschedules itself on a Handler, so
 * startMonitoring removes pending runs before running it once directly. When in_whitelist is set,
 * the service leaves the foreground and shows a status notification instead of monitoring.
 * Destroying the service releases the mic block and cancels pending runs.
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
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.quavinex.paranoiafree.Blockers.MicBlocker;
import ru.quavinex.paranoiafree.MainActivity;
import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Utils.NotificationTools;
import ru.quavinex.paranoiafree.Utils.Tools;

public class MonitoringService extends Service{

    private SharedPreferences sp;
    /**
     * Rebuilt in onCreate. A Handler made with no arguments binds to the creating thread, here the
     * service's main thread, so every watcher run executes there.
     */
    private Handler mHandler = new Handler();
    private ActivityManager mActivityManager = null;

    /**
     * Rates tried in order by findAudioRecord. The first rate and format that initialize a
     * recorder are used.
     */
    private static int[] mSampleRates = new int[] { 44100, 8000, 11025, 22050 };

    /**
     * Delay in milliseconds between watcher runs.
     */
    private int _INTERVAL = 7000;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        this.mHandler = new Handler();
    }

    @Override
    public void onDestroy() {

        try {
            stopMonitoring();
            stopForeground(true);
        } catch (Exception ex) {
            //stopping service exception
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("PARANOIAFREE_PREFERENCE", "!!!!!     WARNING: RESTARTING MONITORING SERVICE       !!!!!!");
        // A null intent arrives when the system restarts this sticky service, and the command runs
        // either way.
        if (intent == null) {
            handleCommand();
        } else {
            mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            handleCommand();
        }
        return START_STICKY;
    }

    private void handleCommand(){
        sp = getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);

        int defState = 1;
        if (sp.getBoolean("isMicWatcherEnabled",false)) {
            defState = 2;
        }

        Notification n;
        int state = sp.getInt("AccessLevel", defState);
        // Built before the whitelist branch. startForeground below uses it under the status
        // notification's ID; it is null while the status icon is hidden.
        n = NotificationTools.getNotification(this,state, null, null);
        // When whitelisted, the service leaves the foreground, shows the level-3 notification and
        // returns without monitoring.
        if(!sp.getBoolean("in_whitelist",false)) {
            //если приложение не в исключениях - ставим мониторинг
            startMonitoring();
        }else{
            stopForeground(true);
            //Убираем мониторинг
            NotificationTools.showNotification(this,3,null,null);
            return;
        }
        // 1 is the notification ID; a null notification leaves the service in the background.
        if (n != null) startForeground(1, n);
        // startMonitoring clears pending runs first, so this second call runs the watcher again at
        // once and still leaves only one pending repeat.
        startMonitoring();
    }

    /**
     * Last package name found by the watcher.
     */
    String activePackage;

    /**
     * Each run reschedules itself in finally, so an exception in one pass does not stop the
     * 7-second loop, although that exception still propagates out of this run.
     */
    Runnable mWatcher = new Runnable() {
        @Override
        public void run() {
            try {
                activePackage = getActivePackages();
                responseWatcher(activePackage);
                // Preferences are read again on every pass, so changes to mic watching or the
                // whitelist take effect on the next tick.
                if(sp.getBoolean("isMicWatcherEnabled",false)){
                    if(!sp.getBoolean("in_whitelist",false)) {//в соответствии с иконкой - если в списке исключений - не оповещаем
                        Context ctx = getApplicationContext();
                        if (!validateMicAvailability()) {
                            NotificationTools.showAlertNotification(ctx, Tools.EVENT_MIC, ctx.getResources().getString(R.string.app_name),ctx.getResources().getString(R.string.warning_mic_monitoring_message));
                        }
                    }
                }

            } finally {
                mHandler.postDelayed(mWatcher, _INTERVAL);
            }
        }
    };

    /**
     * Returns an empty string when no usage data exists for the queried window.
     */
    private String getActivePackages() {
        String currentApp = "";
        DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(this.getApplicationContext(), AdminReceiver.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Android Lollipop and above
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Queries only the last 2000 ms. Without usage-access permission the returned list is
            // empty.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000*2, time);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {

                    // Keyed by last-used time, so the highest key is the latest app. When two apps
                    // share a timestamp, the one later in the list replaces the earlier.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);

                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

                }
            }
        } else {//Android below Lollipop
            // Older versions read the top activity of the single most recent running task.
            currentApp = ((ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
        }

        return currentApp;
    }

    private void startMonitoring() {
        // Removing pending runs first keeps a single repeating chain, however often monitoring is
        // started.
        mHandler.removeCallbacks(mWatcher);
        mWatcher.run();
    }

    private void stopMonitoring() {
        // Releases any mic block held by the shared MicBlocker before stopping the loop.
        MicBlocker.getInstance().unblock(getApplicationContext());

        mHandler.removeCallbacks(mWatcher);
    }

    /**
     * Calls handleMessage directly instead of posting, so the activity's handler runs
     * synchronously on this thread. It does so only when both the static instance and its handler
     * exist.
     */
    private void responseWatcher(String message) {
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null) {
            Message msg = new Message();
            msg.obj = message;
            if (mainActivity.handler != null) {
                mainActivity.handler.handleMessage(msg);
            }
        }
    }

    /**
     * Returns false when no recorder can be created, when a fresh recorder is not in the stopped
     * state, or when recording does not reach the recording state.
     */
    private boolean validateMicAvailability(){
        Boolean available = true;
        AudioRecord audioRecorder = findAudioRecord();
        if (audioRecorder == null) {
            available = false;
        }else{
            try {
                if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    available = false;
                }
                // Recording is still attempted after a failed state check above; the result then
                // stays false.
                audioRecorder.startRecording();
                if (audioRecorder.getRecordingState()
                        != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecorder.stop();
                    available = false;
                }
                audioRecorder.stop();
            } finally {
                // Releases the recorder on every path, including when startRecording or stop
                // throws.
                audioRecorder.release();
                audioRecorder = null;
            }
        }
        return available;
    }

    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            // Each rate is paired with three encodings, so there are up to twelve attempts in all.
            for (short audioFormat : new short[] { AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
                try {
                    int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, audioFormat);

                    // A combination that getMinBufferSize rejects is skipped without building a
                    // recorder.
                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSize);

                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) return recorder;
                        // A recorder that fails to initialize is released before the next
                        // combination is tried.
                        recorder.release();
                    }
                } catch (Exception e) {
                }
            }
        }
        // null means no combination initialized, and validateMicAvailability treats that as
        // unavailable.
        return null;
    }
}
