/*
 * Exercises the background side under Robolectric: services are driven through ServiceControllers,
 * and receivers through broadcasts aimed at the app's own package. Each test first writes flags
 * into the PARANOIAFREE_PREFERENCE file. Assertions read what shadows recorded: notification 1 for
 * status and 777 for alerts, foreground state, microphone mute, camera policy, and the services
 * the app started or stopped. Two shadow classes make recording fail, as when another app holds
 * the microphone. countTicks replaces the main screen's handler so polling messages can be
 * counted.
 */
package ru.quavinex.paranoiafree;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.quavinex.paranoiafree.Blockers.MicAvailable;
import ru.quavinex.paranoiafree.Blockers.MicBlocker;
import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Receivers.UnlockReceiver;
import ru.quavinex.paranoiafree.Runnable.Mute;
import ru.quavinex.paranoiafree.Services.ClickNotificationWidgetService;
import ru.quavinex.paranoiafree.Services.MonitoringService;
import ru.quavinex.paranoiafree.Services.WatcherSMS;
import ru.quavinex.paranoiafree.Services.WatcherService;
import ru.quavinex.paranoiafree.Utils.RunningApps;
import ru.quavinex.paranoiafree.Utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;
    private SharedPreferences sp;
    private NotificationManager nm;
    private DevicePolicyManager dpm;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Cleared so a main screen left over from an earlier test cannot receive polling messages;
        // countTicks sets it again where ticks are counted.
        MainActivity.instance = null;
    }

    private void activateAdmin() {
        // Marks AdminReceiver active, as the user would in the admin screen, so camera locks can
        // take effect.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    /**
     * Counts the messages that reach the replaced handler; repeatedStartsKeepOnePollingChain
     * zeroes it after its starts.
     */
    private int ticks;

    /** Counts the foreground packages that the services' polling passes to the main screen. */
    private void countTicks() {
        // get() builds the activity without running its lifecycle, because only its handler is
        // needed here.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.instance.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message counts, whatever its content.
                ticks++;
            }
        };
    }


    @Test
    public void micLockServiceHoldsAndMutesMicUntilStopped() {
        sp.edit().putBoolean("isMicLocked", true).putInt("AccessLevel", 4).commit();
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<WatcherService> service = Robolectric.buildService(WatcherService.class).create().startCommand(0, 1);
        // Notification id 1 is the status notification that the service also runs in the
        // foreground with.
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(audio.isMicrophoneMute());

        // Destroying the service must give the microphone back unmuted.
        service.destroy();
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void servicesStartedForWhitelistedAppNeitherPollNorHoldMic() {
        countTicks();
        // With the whitelist flag on, the stored mic lock must not mute anything.
        sp.edit().putBoolean("isMicLocked", true).putBoolean("in_whitelist", true).commit();
        ServiceController<WatcherService> service = Robolectric.buildService(WatcherService.class).create().startCommand(0, 1);
        assertFalse(audio.isMicrophoneMute());
        // The service leaves the foreground, and its status notification reads unsafe_mode despite
        // the stored lock.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(app.getString(R.string.unsafe_mode), shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
        service.destroy();

        // The same whitelist flag with the watcher on: MonitoringService must also leave the
        // foreground, and no tick may have reached the counting handler.
        sp.edit().putBoolean("isMicWatcherEnabled", true).commit();
        ServiceController<MonitoringService> monitoring = Robolectric.buildService(MonitoringService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(monitoring.get()).isForegroundStopped());
        assertEquals(0, ticks);
        monitoring.destroy();
    }

    @Test
    public void repeatedStartsKeepOnePollingChain() {
        countTicks();
        // Two starts on one service instance; a second polling chain would double the ticks in the
        // window.
        ServiceController<WatcherService> watcher = Robolectric.buildService(WatcherService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Zeroed after the starts so that messages sent while starting are not counted.
        ticks = 0;
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, ticks);
        watcher.destroy();

        ServiceController<MonitoringService> monitoring = Robolectric.buildService(MonitoringService.class).create().startCommand(0, 1).startCommand(0, 2);
        ticks = 0;
        // MonitoringService gets a 7-second window to show its single tick, where WatcherService
        // got 2 seconds.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(1, ticks);
        monitoring.destroy();
    }

    /** The microphone held by another app: the recorder cannot start, so it cannot be stopped either. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        /**
         * The field is static, so it survives across tests, and the test zeroes it before use.
         */
        static int released;

        @Implementation
        protected void start() {
            // Starting fails like a recorder whose microphone is taken.
            throw new IllegalStateException();
        }

        @Implementation
        protected void stop() {
            // stop() throws as well, as it would on a recorder that never started.
            throw new IllegalStateException();
        }

        @Implementation
        protected void release() {
            // Counts each release and still runs the shadow's own release.
            released++;
            super.release();
        }
    }

    @Test
    @Config(shadows = BusyRecorder.class)
    public void micLockReleasesRecorderThatCannotStart() throws InterruptedException {
        BusyRecorder.released = 0;
        // block reports 1 here, and the recorder must be released exactly once although start
        // threw.
        assertEquals(1, MicBlocker.getInstance().block(app));
        assertEquals(1, BusyRecorder.released);
    }

    @Test
    public void watcherServicePostsStatusNotification() {
        // AccessLevel 2 with the watcher on: the status notification must read safe_mode, and no
        // alert may appear.
        sp.edit().putBoolean("isMicWatcherEnabled", true).putBoolean("notifyIsEnabled", true).putInt("AccessLevel", 2).commit();
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.safe_mode), shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNull(shadowOf(nm).getNotification(777));
        service.destroy();
    }

    /** The microphone held by another app: recording cannot start. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void watcherServiceAlertsWhenMicCannotBeOpened() {
        sp.edit().putBoolean("isMicWatcherEnabled", true).putBoolean("notifyIsEnabled", true).commit();
        // The monitoring service cannot open the microphone and must post the warning as alert
        // 777.
        Robolectric.buildService(MonitoringService.class).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.warning_mic_monitoring_message),
                shadowOf(shadowOf(nm).getNotification(777)).getContentText().toString());
    }

    @Test
    public void smsChangeAlertsOnlyWhileSmsLocked() {
        sp.edit().putBoolean("notifyIsEnabled", true).commit();
        ServiceController<WatcherSMS> service = Robolectric.buildService(WatcherSMS.class).create().startCommand(0, 1);
        Uri inbox = Uri.parse("content://sms/inbox");

        app.getContentResolver().notifyChange(inbox, null);
        // The observer's Handler delivers onChange on the main looper, so the looper must be idled
        // before checking.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(777));

        sp.edit().putBoolean("isSmsLocked", true).commit();
        app.getContentResolver().notifyChange(inbox, null);
        ShadowLooper.idleMainLooper();
        // With the lock on, the same change must raise alert 777 with the alert_sms text.
        assertEquals(app.getString(R.string.alert_sms), shadowOf(shadowOf(nm).getNotification(777)).getContentText().toString());

        service.destroy();
        // Clears the earlier alert, so a null afterwards proves that the destroyed service no
        // longer observes.
        nm.cancelAll();
        app.getContentResolver().notifyChange(inbox, null);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(777));
    }

    @Test
    public void widgetServiceAppliesStoredLocksThenStops() {
        activateAdmin();
        sp.edit().putBoolean("isMicLocked", true).putBoolean("isCamLocked", true).commit();
        ServiceController<ClickNotificationWidgetService> service =
                Robolectric.buildService(ClickNotificationWidgetService.class).create().startCommand(0, 1);
        // The stored locks must start both WatcherService and WatcherSMS, disable the camera and
        // post notification 1 before the service stops itself.
        assertTrue(StartedServices.started(app).containsAll(List.of(WatcherService.class.getName(), WatcherSMS.class.getName())));
        assertTrue(dpm.getCameraDisabled(null));
        assertNotNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void widgetServiceWithoutAdminClearsCameraLock() {
        sp.edit().putBoolean("isCamLocked", true).commit();
        Robolectric.buildService(ClickNotificationWidgetService.class).create().startCommand(0, 1);
        // The default here is true, so the check passes only if the service wrote false.
        assertFalse(sp.getBoolean("isCamLocked", true));
        assertEquals(app.getString(R.string.admin_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootRestoresStoredLocks() {
        activateAdmin();
        sp.edit().putBoolean("isMicLocked", true).putBoolean("isCamLocked", true).commit();
        // setPackage limits the broadcast to this app, and idling the main looper lets the
        // receiver run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(StartedServices.started(app).contains(WatcherService.class.getName()));
        assertTrue(dpm.getCameraDisabled(null));
    }

    @Test
    public void bootWithWatcherStartsMonitoringAndWithNothingStopsBoth() {
        activateAdmin();
        // The watcher is on and there are no locks, so only MonitoringService may start.
        sp.edit().putBoolean("isMicWatcherEnabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        List<String> started = StartedServices.started(app);
        assertTrue(started.contains(MonitoringService.class.getName()));
        assertFalse(started.contains(WatcherService.class.getName()));

        // With every flag off, a second boot must stop both services and leave the camera enabled.
        sp.edit().putBoolean("isMicWatcherEnabled", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(StartedServices.stopped(app).containsAll(List.of(WatcherService.class.getName(), MonitoringService.class.getName())));
        assertFalse(dpm.getCameraDisabled(null));
    }

    @Test
    public void phoneStateTracksCallInProgress() {
        // An OFFHOOK phone-state broadcast; the second send copies it with the state set to IDLE.
        Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
        app.sendBroadcast(offHook);
        ShadowLooper.idleMainLooper();
        // The two checks use opposite defaults, so both depend on a stored value.
        assertTrue(sp.getBoolean("callInProgress", false));

        app.sendBroadcast(new Intent(offHook).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        assertFalse(sp.getBoolean("callInProgress", true));
    }

    @Test
    public void unlockStartsMonitoringOnlyWithWatcherOn() {
        // Unlocking the screen with the watcher off must not start MonitoringService.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertFalse(StartedServices.started(app).contains(MonitoringService.class.getName()));

        sp.edit().putBoolean("isMicWatcherEnabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(StartedServices.started(app).contains(MonitoringService.class.getName()));
    }

    @Test
    public void helpersDoWhatTheirCodeSays() {
        // The foreground package reported here is the test app's own.
        assertEquals(app.getPackageName(), new RunningApps(app).getRunningPackage());
        assertTrue(MicAvailable.getInstance().isMicAvailable());

        UnlockReceiver receiver = new UnlockReceiver();
        // Mute works through the receiver's audioManager field, which is set directly here.
        receiver.audioManager = audio;
        new Mute(receiver).run();
        assertTrue(audio.isMicrophoneMute());

        // Without grants both checks fail; after RECORD_AUDIO and usage stats are granted, all
        // three pass.
        assertFalse(Tools.checkMarshMallowPermissionsMic(app));
        assertFalse(Tools.isAccessibilitySettingsOn(app));
        // The usage-stats permission is given by its string name.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, "android.permission.PACKAGE_USAGE_STATS");
        assertTrue(Tools.checkMarshMallowPermissionsMic(app));
        assertTrue(Tools.hasPermissions(app));
        assertTrue(Tools.isAccessibilitySettingsOn(app));
    }
}
