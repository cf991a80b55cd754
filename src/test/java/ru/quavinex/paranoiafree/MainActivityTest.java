/*
 * Drives MainActivity under Robolectric the way a user would, through clicks, long clicks, tour
 * taps and dialog buttons. It checks the results in the PARANOIAFREE_PREFERENCE file, the camera
 * policy, the title text and background colour. It also checks button drawables by resource id,
 * dialogs, toasts, and the activities and services started. The stored AccessLevel follows the
 * lock state: 3 on fresh data, 1 with everything locked by the shield, 2 when the shield watches
 * the microphone, and 4 with only the microphone locked. grantAll sets up the permissions and
 * device admin that the lock tests need.
 */
package ru.quavinex.paranoiafree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.skyfishjy.library.RippleBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;


import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Services.MonitoringService;
import ru.quavinex.paranoiafree.Services.WatcherService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences sp;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * setup() runs create, start and resume, and visible() attaches the window. The extra second
     * of main-looper time lets posts delayed up to one second run before the test looks.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** Permissions and device admin as a user grants them in the system's screens. */
    private void grantAll() {
        // RECORD_AUDIO and READ_SMS are what the mic and SMS switches check, as
        // missingPermissionShowsDialogAndSwitchStaysOff shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    /**
     * A depth-first search of the view tree that returns the first TapTargetView found, or null
     * when no tour is showing.
     */
    private static TapTargetView findTour(View view) {
        if (view instanceof TapTargetView) return (TapTargetView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TapTargetView found = findTour(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapTarget(TapTargetView tour, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The touch goes to the target's centre in window coordinates.
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at the target and then a click; the two-second idle lets the tour move on
        // before the caller looks again.
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tour.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static void clickYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling afterwards lets whatever the click posted run before the assertions.
        ShadowLooper.idleMainLooper();
    }


    private int backgroundColor(MainActivity activity) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
    }

    private int createdFrom(View view) {
        // Robolectric's drawable shadow records the resource id the drawable was loaded from, so
        // the tests compare drawables by id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void freshStartShowsUnsafeLevelAndTour() {
        MainActivity activity = start();

        // Fresh data stores AccessLevel 3, shown as unsafe_mode with the unsaved colour.
        assertEquals(3, sp.getInt("AccessLevel", -1));
        assertEquals(app.getString(R.string.unsafe_mode), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(app.getColor(R.color.colorUnsavedMode), backgroundColor(activity));
        assertEquals(R.drawable.button_mic_unsafe_xml, createdFrom(activity.findViewById(R.id.micButton)));
        assertNotNull(findTour(activity.getWindow().getDecorView()));
    }

    @Test
    public void finishedTourOpensSettingsDialogAndLaterRunsShowNoTour() {
        MainActivity activity = start();
        // The tour visits these four targets in this order, and each tap must find a tour still
        // showing.
        int[] targets = {R.id.switchButton, R.id.micSwitcher, R.id.smsSwitcher, R.id.cameraSwitcher};
        for (int target : targets) {
            TapTargetView tour = findTour(activity.getWindow().getDecorView());
            assertNotNull(tour);
            tapTarget(tour, activity.findViewById(target));
        }
        // After the fourth tap no tour remains, and the settings dialog follows.
        assertNull(findTour(activity.getWindow().getDecorView()));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.show_dialog_info_update_settings), shadowOf(dialog).getMessage().toString());
        clickYes(dialog);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second start on the same data shows no tour, so finishing the tour is stored.
        MainActivity second = start();
        assertNull(findTour(second.getWindow().getDecorView()));
    }

    @Test
    public void shieldLocksAllThenUnlocksAll() {
        grantAll();
        MainActivity activity = start();

        // One shield tap sets level 1, all three locks, the camera policy, safe_mode and the saved
        // colour. It also sets the SMS safe drawable, starts WatcherService and runs the ripple.
        activity.findViewById(R.id.switchButton).performClick();
        assertEquals(1, sp.getInt("AccessLevel", -1));
        assertTrue(sp.getBoolean("isMicLocked", false));
        assertTrue(sp.getBoolean("isSmsLocked", false));
        assertTrue(sp.getBoolean("isCamLocked", false));
        assertTrue(dpm.getCameraDisabled(null));
        assertEquals(app.getString(R.string.safe_mode), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(app.getColor(R.color.colorSavedMode), backgroundColor(activity));
        assertEquals(R.drawable.button_sms_safe_xml, createdFrom(activity.findViewById(R.id.smsButton)));
        assertTrue(StartedServices.started(app).contains(WatcherService.class.getName()));
        RippleBackground ripple = activity.findViewById(R.id.rippleBackground);
        assertTrue(ripple.isRippleAnimationRunning());

        // A second tap undoes all of it and returns to level 3.
        activity.findViewById(R.id.switchButton).performClick();
        assertFalse(ripple.isRippleAnimationRunning());
        assertEquals(3, sp.getInt("AccessLevel", -1));
        assertFalse(sp.getBoolean("isMicLocked", true));
        assertFalse(sp.getBoolean("isSmsLocked", true));
        assertFalse(sp.getBoolean("isCamLocked", true));
        assertFalse(dpm.getCameraDisabled(null));
        assertEquals(app.getColor(R.color.colorUnsavedMode), backgroundColor(activity));
    }

    @Test
    public void shieldWithMicInMonitoringWatchesAtLevelTwo() {
        grantAll();
        // With this preference the shield watches the microphone instead of locking it, which
        // gives level 2.
        sp.edit().putBoolean("mic_in_monitoring", true).commit();
        MainActivity activity = start();

        activity.findViewById(R.id.switchButton).performClick();
        assertEquals(2, sp.getInt("AccessLevel", -1));
        assertTrue(sp.getBoolean("isMicWatcherEnabled", false));
        assertFalse(sp.getBoolean("isMicLocked", true));
        // The mic button shows the watch drawable rather than the safe one.
        assertEquals(R.drawable.button_mic_watch_xml, createdFrom(activity.findViewById(R.id.micButton)));

        activity.findViewById(R.id.switchButton).performClick();
        assertFalse(sp.getBoolean("isMicWatcherEnabled", true));
        StartedServices.started(app);
        // With mic_in_monitoring still set, a short mic tap now turns the watcher on and starts
        // MonitoringService.
        activity.findViewById(R.id.micSwitcher).performClick();
        assertTrue(sp.getBoolean("isMicWatcherEnabled", false));
        assertTrue(StartedServices.started(app).contains(MonitoringService.class.getName()));
    }

    @Test
    public void micShortTapLocksAndLongTapWatches() {
        grantAll();
        MainActivity activity = start();
        View mic = activity.findViewById(R.id.micSwitcher);

        // With only the microphone locked, the level is 4 and the title is warning_mode.
        mic.performClick();
        assertTrue(sp.getBoolean("isMicLocked", false));
        assertEquals(4, sp.getInt("AccessLevel", -1));
        assertEquals(app.getString(R.string.warning_mode), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(R.drawable.button_mic_safe_xml, createdFrom(activity.findViewById(R.id.micButton)));

        // A long tap switches from lock to watch: watcher on, lock off, watch drawable, and
        // MonitoringService started.
        mic.performLongClick();
        assertTrue(sp.getBoolean("isMicWatcherEnabled", false));
        assertFalse(sp.getBoolean("isMicLocked", true));
        assertEquals(R.drawable.button_mic_watch_xml, createdFrom(activity.findViewById(R.id.micButton)));
        assertTrue(StartedServices.started(app).contains(MonitoringService.class.getName()));
    }

    @Test
    public void smsAndCameraSwitchesToggleTheirFlags() {
        grantAll();
        MainActivity activity = start();

        // Each switch toggles its own flag; the camera switch also flips the device policy.
        activity.findViewById(R.id.smsSwitcher).performClick();
        assertTrue(sp.getBoolean("isSmsLocked", false));
        assertEquals(R.drawable.button_sms_safe_xml, createdFrom(activity.findViewById(R.id.smsButton)));
        activity.findViewById(R.id.smsSwitcher).performClick();
        assertFalse(sp.getBoolean("isSmsLocked", true));

        activity.findViewById(R.id.cameraSwitcher).performClick();
        assertTrue(sp.getBoolean("isCamLocked", false));
        assertTrue(dpm.getCameraDisabled(null));
        assertEquals(R.drawable.button_camera_safe_xml, createdFrom(activity.findViewById(R.id.cameraButton)));
        activity.findViewById(R.id.cameraSwitcher).performClick();
        assertFalse(dpm.getCameraDisabled(null));
    }

    @Test
    public void missingPermissionShowsDialogAndSwitchStaysOff() {
        MainActivity activity = start();

        // Without RECORD_AUDIO the flag stays off and a dialog explains why; yes opens the app's
        // details screen in system settings.
        activity.findViewById(R.id.micSwitcher).performClick();
        assertFalse(sp.getBoolean("isMicLocked", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_marshmallow_microphone_permissions), shadowOf(dialog).getMessage().toString());
        clickYes(dialog);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Without READ_SMS the SMS switch behaves the same way, with its own message.
        activity.findViewById(R.id.smsSwitcher).performClick();
        assertFalse(sp.getBoolean("isSmsLocked", true));
        assertEquals(app.getString(R.string.settings_marshmallow_sms_permissions),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cameraWithoutAdminAsksForAdmin() {
        MainActivity activity = start();

        // Without an active admin the camera flag stays off, the add-admin screen is requested and
        // admin_error is shown as a toast.
        activity.findViewById(R.id.cameraSwitcher).performClick();
        assertFalse(sp.getBoolean("isCamLocked", true));
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.admin_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensSettings() {
        MainActivity activity = start();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // The settings item must be handled and must start SettingsActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullVersionOfferOpensStorePage() {
        MainActivity activity = start();

        // Yes in the offer dialog must start an ACTION_VIEW intent with a market: URI.
        activity.findViewById(R.id.buyFull).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.buyFullVersionDialog), shadowOf(dialog).getMessage().toString());
        clickYes(dialog);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }
}
