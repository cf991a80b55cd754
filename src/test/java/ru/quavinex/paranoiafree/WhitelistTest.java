/*
 * Robolectric tests for the whitelist: the picker screen, the whitelist screen, DatabaseHelper,
 * and the effect of a whitelisted app coming to the foreground while protection is locked. setUp
 * installs two fake launchable packages, Chat and Maps, into the shadow package manager. Tests
 * then whitelist Chat through DatabaseHelper or the UI and feed foreground changes through
 * MainActivity's handler, Tools or the accessibility service. Results are read back from the
 * "in_whitelist" preference, DevicePolicyManager camera state and the latest toast.
 */
package ru.quavinex.paranoiafree;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.quavinex.paranoiafree.Models.App;
import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Services.WindowChangeDetectingService;
import ru.quavinex.paranoiafree.Utils.DatabaseHelper;
import ru.quavinex.paranoiafree.Utils.FloatingActionButton;
import ru.quavinex.paranoiafree.Utils.InstalledApps;
import ru.quavinex.paranoiafree.Utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    /**
     * Installed in setUp with RECORD_AUDIO requested; MAPS requests no permissions.
     */
    private static final String CHAT = "com.example.chat";
    private static final String MAPS = "com.example.maps";

    private Application app;
    private SharedPreferences sp;
    /**
     * A new helper over the application context each test; tests use it both to seed the whitelist
     * and to check it.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        db = new DatabaseHelper(app);
        // Cleared so each test starts with no main activity registered; only tests that build
        // MainActivity get one.
        MainActivity.instance = null;
        install(CHAT, "Chat", Manifest.permission.RECORD_AUDIO);
        install(MAPS, "Maps");
    }

    /** An installed app with a launcher activity, as a user's phone has. */
    private void install(String packageName, String label, String... permissions) {
        // Registers the package and its label, then adds a ".Main" activity with a MAIN/LAUNCHER
        // filter. The package is therefore visible to both permission-based and launcher-based
        // queries.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // The accessibility test uses this same class name when it fakes a window change.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Loads the picker and checks that a dialog with the whitelist title appears while it loads.
     * It then polls up to 200 times, 20 ms apart (about 4 s), until an adapter is set, running the
     * main looper on each turn so the load can deliver its result. Finally it expects the dialog
     * to be dismissed.
     */
    private ListView openPicker() throws InterruptedException {
        WhitelistAppActivity picker = Robolectric.buildActivity(WhitelistAppActivity.class).setup().get();
        assertEquals(picker.getString(R.string.title_whitelist_applications),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        ListView list = picker.findViewById(R.id.listViewApp);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    /**
     * Looks rows up by package name; an unlisted package fails the test with its name.
     */
    private static int positionOf(ListView list, String packageName) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((App) list.getItemAtPosition(i)).getPackageName().equals(packageName)) return i;
        }
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void pickerListsLaunchableAppsAndTogglesWhitelist() throws Exception {
        ListView list = openPicker();
        int chat = positionOf(list, CHAT);
        // Called only to assert that Maps is listed; the position is not needed.
        positionOf(list, MAPS);
        // Uses the adapter position as a child index, which holds only while every row is laid out
        // with no header or scroll offset.
        View row = list.getChildAt(chat);
        CheckBox box = row.findViewById(R.id.switchApp);
        assertEquals("Chat", ((TextView) row.findViewById(R.id.appName)).getText().toString());
        assertFalse(box.isChecked());

        // A row click is expected to whitelist the app and tick its checkbox; clicking the
        // checkbox itself (261) must undo both.
        shadowOf(list).performItemClick(chat);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(db.checkAppAccess(CHAT));
        assertTrue(((CheckBox) list.getChildAt(chat).findViewById(R.id.switchApp)).isChecked());

        list.getChildAt(chat).findViewById(R.id.switchApp).performClick();
        assertFalse(db.checkAppAccess(CHAT));
        assertFalse(((CheckBox) list.getChildAt(chat).findViewById(R.id.switchApp)).isChecked());
    }

    @Test
    public void whitelistScreenListsDeletesAndOpensPicker() {
        // Only the package name is filled in; the screen is expected to resolve the label "Chat"
        // and an icon from the package manager itself.
        db.insertApp(new App("", null, CHAT, false));
        db.insertApp(new App("", null, MAPS, false));
        WhitelistActivity screen = Robolectric.buildActivity(WhitelistActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, list.getCount());
        assertEquals("Chat", ((TextView) list.getChildAt(0).findViewById(R.id.appName)).getText().toString());
        assertNotNull(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.appIcon)).getDrawable());

        // The delete button in the first row must remove Chat both from the list and from the
        // database, leaving Maps.
        list.getChildAt(0).findViewById(R.id.delButton).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getCount());
        assertEquals(MAPS, ((App) list.getItemAtPosition(0)).getPackageName());
        assertFalse(db.checkAppAccess(CHAT));
        assertTrue(db.checkAppAccess(MAPS));

        View fab = findFab((android.view.ViewGroup) screen.findViewById(android.R.id.content));
        fab.performClick();
        assertEquals(WhitelistAppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches only direct children of the content view, so a button nested deeper is not found.
     */
    private static View findFab(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof FloatingActionButton) return group.getChildAt(i);
        }
        throw new AssertionError("no floating button");
    }

    @Test
    public void databaseInsertTogglesAndListsNames() {
        // A new package is expected to return a row id above 0.
        assertTrue(db.insertApp(new App("", null, CHAT, false)) > 0);
        db.insertApp(new App("", null, MAPS, false));
        assertEquals(2, db.getAppList().size());
        // Names come back in insertion order: Chat, then Maps.
        assertEquals(List.of(CHAT, MAPS), db.getAppStringArray());
        // Inserting Chat again is expected to return 0 and remove it. That is why the list is
        // empty once Maps is deleted.
        assertEquals(0, db.insertApp(new App("", null, CHAT, false)));
        assertFalse(db.checkAppAccess(CHAT));
        db.deleteApp(MAPS);
        assertTrue(db.getAppList().isEmpty());
    }

    /** Locked level, camera blocked, Chat whitelisted, main screen alive: the services' path. */
    private MainActivity lockedWithChatWhitelisted() {
        // Making AdminReceiver an active admin lets camera blocking take effect. AccessLevel 4 is
        // stored only after the activity is set up, so the tests run against level 4 whatever the
        // activity saw at startup.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        sp.edit().putBoolean("isCamLocked", true).putBoolean("isSmsLocked", true).commit();
        db.insertApp(new App("", null, CHAT, false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sp.edit().putInt("AccessLevel", 4).commit();
        return activity;
    }

    /**
     * Calls the handler synchronously with the package name in msg.obj, then idles the main looper
     * so posted work such as toasts runs before assertions.
     */
    private static void foreground(MainActivity activity, String packageName) {
        Message msg = new Message();
        msg.obj = packageName;
        activity.handler.handleMessage(msg);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void enteringAndLeavingWhitelistedAppPausesAndRestoresProtection() {
        MainActivity activity = lockedWithChatWhitelisted();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks whether any admin has the camera disabled; the locked setup must have
        // done so.
        assertTrue(dpm.getCameraDisabled(null));

        // Foregrounding Chat is expected to pause protection: set "in_whitelist", re-enable the
        // camera and toast the disabled message.
        foreground(activity, CHAT);
        assertTrue(sp.getBoolean("in_whitelist", false));
        assertFalse(dpm.getCameraDisabled(null));
        assertEquals(app.getString(R.string.whitelist_paranoia_disabled), ShadowToast.getTextOfLatestToast());

        // Moving to the non-whitelisted Maps must reverse each effect and toast the enabled
        // message.
        foreground(activity, MAPS);
        assertFalse(sp.getBoolean("in_whitelist", true));
        assertTrue(dpm.getCameraDisabled(null));
        assertEquals(app.getString(R.string.whitelist_paranoia_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockedLevelIgnoresForegroundChanges() {
        db.insertApp(new App("", null, CHAT, false));
        // No AccessLevel is written here, so the activity runs with whatever level it derives
        // itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        foreground(activity, CHAT);
        assertFalse(sp.getBoolean("in_whitelist", false));
        // Even without pausing, the foreground package is expected to be recorded under
        // "lastActivePackage".
        assertEquals(CHAT, sp.getString("lastActivePackage", ""));
    }

    @Test
    public void enteringWhitelistedAppWithoutAdminPausesProtection() {
        db.insertApp(new App("", null, CHAT, false));
        sp.edit().putBoolean("isSmsLocked", true).putInt("AccessLevel", 4).commit();
        // With no active admin and only SMS locked at level 4, the call must still report a change
        // and set "in_whitelist".
        assertTrue(Tools.changeStateByForegroundTask(app, CHAT));
        assertTrue(sp.getBoolean("in_whitelist", false));
    }

    @Test
    public void accessibilityWindowChangeAppliesRule() {
        lockedWithChatWhitelisted();
        // Cleared after setup so the rule is checked with no main activity registered while the
        // service handles the event.
        MainActivity.instance = null;
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);
        // A window state change whose package and class match Chat's launcher activity installed
        // in setUp.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(CHAT);
        event.setClassName(CHAT + ".Main");
        service.onAccessibilityEvent(event);
        assertTrue(sp.getBoolean("in_whitelist", false));
    }

    @Test
    public void installedAppsListsPackagesWithPermissions() {
        List<String> names = new ArrayList<>();
        for (App a : new InstalledApps(app).getAppsByPermission()) names.add(a.getPackageName());
        assertTrue(names.contains(CHAT));
        assertTrue(names.contains(app.getPackageName()));
        assertTrue(new InstalledApps(app).withPermission(MAPS));
        assertFalse(new InstalledApps(app).withPermission("com.example.absent"));
    }
}
