/*
 * Robolectric tests for the home-screen widget provided by BaseAppWidget. setUp places one widget
 * with widget_layout and clears MainActivity.instance. Each test clicks widget buttons or calls
 * provider callbacks, then checks the preference state (AccessLevel and lock flags), which
 * drawable resource each button shows, the background color and which services started.
 * LauncherHost replaces the provider-wide update so redraws reach the placed widget and the tests
 * read the current views.
 */
package ru.quavinex.paranoiafree;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;


import ru.quavinex.paranoiafree.Services.ClickNotificationWidgetService;
import ru.quavinex.paranoiafree.Widgets.BaseAppWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.LauncherHost.class)
public class WidgetTest {
    /** The launcher's part that Robolectric leaves out: an update by provider redraws its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class LauncherHost extends ShadowAppWidgetManager {
        /**
         * Forwards a provider-wide update to each widget id bound to that provider; with no placed
         * widgets it does nothing.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            for (int id : getAppWidgetIds(provider)) {
                updateAppWidget(id, views);
            }
        }
    }

    private Application app;
    private SharedPreferences sp;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the single widget created in setUp; every helper reads views through it.
     */
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        MainActivity.instance = null;
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(BaseAppWidget.class, R.layout.widget_layout);
    }

    private void click(int button) {
        // Clicks the view as currently drawn, then idles the main looper so the click's handling
        // and the redraw finish before assertions.
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int icon(int button) {
        // Returns the resource id the button's drawable was created from, so assertions compare
        // against R.drawable constants.
        return shadowOf(((ImageView) widgets.getViewFor(widgetId).findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private int background() {
        // Assumes the background is a plain ColorDrawable and returns its color for comparison
        // with R.color values.
        return ((ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.widgetBackground).getBackground()).getColor();
    }


    @Test
    public void shieldButtonLocksAllAndRedraws() {
        // From an empty preference file, one shield click is expected to lock all three and store
        // level 1. It must also show the safe icon and saved-mode color and start
        // ClickNotificationWidgetService.
        click(R.id.shieldButton);
        assertEquals(1, sp.getInt("AccessLevel", -1));
        assertTrue(sp.getBoolean("isMicLocked", false));
        assertTrue(sp.getBoolean("isSmsLocked", false));
        assertTrue(sp.getBoolean("isCamLocked", false));
        assertEquals(R.drawable.button_safe_lock_xml, icon(R.id.shieldButton));
        assertEquals(app.getColor(R.color.colorSavedMode), background());
        assertTrue(StartedServices.started(app).contains(ClickNotificationWidgetService.class.getName()));

        // A second click unlocks: level 3, SMS lock cleared, unsafe icon and unsaved-mode color.
        click(R.id.shieldButton);
        assertEquals(3, sp.getInt("AccessLevel", -1));
        assertFalse(sp.getBoolean("isSmsLocked", true));
        assertEquals(R.drawable.button_unsafe_xml, icon(R.id.shieldButton));
        assertEquals(app.getColor(R.color.colorUnsavedMode), background());
    }

    @Test
    public void shieldButtonWithMicInMonitoringWatches() {
        // With mic monitoring on, the shield is expected to enable the mic watcher instead of a
        // mic lock and store level 2.
        sp.edit().putBoolean("mic_in_monitoring", true).commit();
        click(R.id.shieldButton);
        assertEquals(2, sp.getInt("AccessLevel", -1));
        assertTrue(sp.getBoolean("isMicWatcherEnabled", false));
        assertEquals(R.drawable.button_mic_watch_xml, icon(R.id.micButton));
    }

    @Test
    public void eachButtonTogglesItsState() {
        // Mic alone gives level 4 and the warning color; once mic, SMS and camera are all locked
        // the level becomes 1.
        click(R.id.micButton);
        assertTrue(sp.getBoolean("isMicLocked", false));
        assertEquals(R.drawable.button_mic_safe_xml, icon(R.id.micButton));
        assertEquals(4, sp.getInt("AccessLevel", -1));
        assertEquals(app.getColor(R.color.colorWarningMode), background());

        click(R.id.smsButton);
        assertTrue(sp.getBoolean("isSmsLocked", false));
        assertEquals(R.drawable.button_sms_safe_xml, icon(R.id.smsButton));

        click(R.id.camButton);
        assertTrue(sp.getBoolean("isCamLocked", false));
        assertEquals(R.drawable.button_camera_safe_xml, icon(R.id.camButton));
        assertEquals(1, sp.getInt("AccessLevel", -1));

        click(R.id.micButton);
        assertFalse(sp.getBoolean("isMicLocked", true));
        assertEquals(R.drawable.button_mic_unsafe_xml, icon(R.id.micButton));
    }

    @Test
    public void enabledAndDisabledStartAndStopWidgetService() {
        BaseAppWidget provider = new BaseAppWidget();
        // Calls the provider callbacks directly rather than through a broadcast.
        provider.onEnabled(app);
        assertTrue(StartedServices.started(app).contains(ClickNotificationWidgetService.class.getName()));
        provider.onDisabled(app);
        // Reads a single stopped intent because exactly one stop is expected here.
        assertEquals(ClickNotificationWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenChangeRedrawsWidget() {
        // READ_SMS is granted so the main screen's SMS switch can act; one lock from there must
        // redraw the widget with the SMS safe icon and the warning shield.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sms = activity.findViewById(R.id.smsSwitcher);
        sms.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.button_sms_safe_xml, icon(R.id.smsButton));
        assertEquals(R.drawable.button_warning_xml, icon(R.id.shieldButton));
    }
}
