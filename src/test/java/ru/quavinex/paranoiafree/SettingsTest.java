/*
 * Robolectric tests that tie the settings screen and NotificationTools to the shared preferences
 * file "PARANOIAFREE_PREFERENCE". One test clicks each switch on the settings list and checks that
 * the boolean under the expected key flips from its default. The other tests write those keys
 * directly with commit() and then call a NotificationTools helper. The helper's effect is then
 * read back from the shadow NotificationManager under ids 1, 777 and 999, or from the latest
 * shadow toast.
 */
package ru.quavinex.paranoiafree;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.quavinex.paranoiafree.Services.WatcherService;
import ru.quavinex.paranoiafree.Utils.NotificationTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set afresh in setUp before each test; the notification tests look up posted notifications
     * through the manager's shadow.
     */
    private Application app;
    private SharedPreferences sp;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests expect the app to read its settings from this file name in private mode, so
        // writes here are what the helpers see.
        sp = app.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Matches the preference title as a string, so list order can change without breaking the
     * test; an absent entry fails with its title instead of clicking an invalid position.
     */
    private static int positionOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) return i;
        }
        throw new AssertionError(title + " not on the settings screen");
    }

    @Test
    public void eachSwitchWritesTheKeyItsReaderReadsAndWhitelistEntryOpens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // keys and defaults are parallel arrays. For example, "notifyisonhide" defaults to true,
        // so one click is expected to store false.
        String[] keys = {"mic_in_monitoring", "notifyIsEnabled", "notifySound", "notifyVibration",
                "notifyisonhide", "toastParanoia", "notifyParanoia"};
        boolean[] defaults = {false, false, false, false, true, false, false};
        for (int i = 0; i < keys.length; i++) {
            Preference preference = settings.findPreference(keys[i]);
            // Each switch is located by the title of the preference behind the key, then clicked
            // once through the list shadow.
            shadowOf(list).performItemClick(positionOf(list, preference.getTitle().toString()));
            // The key is the failure message, so a broken switch is named. Reading with the same
            // default means an unwritten key fails the check.
            assertEquals(keys[i], !defaults[i], sp.getBoolean(keys[i], defaults[i]));
        }

        // The whitelist entry is not a switch; clicking it is expected to start WhitelistActivity.
        shadowOf(list).performItemClick(positionOf(list, app.getString(R.string.pref_whitelist)));
        assertEquals(WhitelistActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusIconSettingShowsOrRemovesStatusNotification() {
        // With no settings written, the status notification is expected under id 1, since
        // "notifyisonhide" defaults to true.
        NotificationTools.showNotification(app, 1, null, null);
        assertNotNull(shadowOf(nm).getNotification(1));

        sp.edit().putBoolean("notifyisonhide", false).commit();
        NotificationTools.showNotification(app, 1, null, null);
        // With the status icon setting off, id 1 must be absent after showNotification.
        assertNull(shadowOf(nm).getNotification(1));
        // A full create, startCommand (flags 0, start id 1) and destroy cycle of WatcherService
        // must not post id 1 again while the setting stays off.
        Robolectric.buildService(WatcherService.class).create().startCommand(0, 1).destroy();
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void alertFollowsAlertSoundAndVibrationSettings() {
        NotificationTools.showAlertNotification(app, 1, "t", "d");
        // Alerts are off by default, so nothing may appear under the alert id 777.
        assertNull(shadowOf(nm).getNotification(777));

        sp.edit().putBoolean("notifyIsEnabled", true).putBoolean("notifySound", true).commit();
        NotificationTools.showAlertNotification(app, 1, "t", "d");
        Notification alert = shadowOf(nm).getNotification(777);
        assertEquals("d", shadowOf(alert).getContentText().toString());
        // With sound on and vibration unset, the DEFAULT_VIBRATE bit of defaults must be clear;
        // the masked result is exactly 0.
        assertEquals(0, alert.defaults & Notification.DEFAULT_VIBRATE);

        sp.edit().putBoolean("notifySound", false).putBoolean("notifyVibration", true).commit();
        NotificationTools.showAlertNotification(app, 1, "t", "d");
        // Swapping sound for vibration must set the DEFAULT_VIBRATE bit, so the masked value is
        // non-zero.
        assertTrue((shadowOf(nm).getNotification(777).defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void whitelistPromptOpensPicker() {
        NotificationTools.showApplicationNotification(app, "com.example.chat");
        // The whitelist prompt is posted under id 999, and its content PendingIntent must target
        // WhitelistAppActivity.
        Notification prompt = shadowOf(nm).getNotification(999);
        assertEquals(WhitelistAppActivity.class.getName(),
                shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void toastSettingHidesToasts() {
        NotificationTools.showToast(app, "shown");
        // Toasts show by default, so "shown" becomes the latest toast.
        assertEquals("shown", ShadowToast.getTextOfLatestToast());

        sp.edit().putBoolean("toastParanoia", true).commit();
        NotificationTools.showToast(app, "hidden");
        // Runs anything the helper posted to the main thread before checking. The assertion only
        // rules out "hidden", because "shown" is still the latest toast if nothing new appeared.
        ShadowLooper.idleMainLooper();
        assertFalse("hidden".equals(ShadowToast.getTextOfLatestToast()));
    }
}
