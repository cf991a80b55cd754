/*
 * Main screen of a privacy toggle app that locks or unlocks the microphone, SMS and camera and
 * reflects the combined result as an access level from 0 to 4. Each tap writes the per-feature
 * flags into the shared preferences file, then asks Tools.unionState to derive the level, stores
 * it under "AccessLevel", repaints through changeTheme and restarts background work through
 * refreshServices. changeTheme also redraws the home-screen widget, both directly and by
 * broadcasting an update to BaseAppWidget. A static instance and two Handlers let other components
 * push a foreground package name or a toast text into this activity.
 */
package ru.quavinex.paranoiafree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.skyfishjy.library.RippleBackground;

import java.util.List;

import ru.quavinex.paranoiafree.Receivers.AdminReceiver;
import ru.quavinex.paranoiafree.Utils.DatabaseHelper;
import ru.quavinex.paranoiafree.Utils.NotificationTools;
import ru.quavinex.paranoiafree.Utils.Tools;
import ru.quavinex.paranoiafree.Widgets.BaseAppWidget;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the live activity; refreshServices, changeTheme and the settings dialog
     * reach this screen through it.
     */
    public static MainActivity instance;

    private DatabaseHelper db;

    /**
     * Loaded once from DatabaseHelper in onCreate.
     */
    private List<String> allowedPackages;

    private TextView titleText;

    private ImageButton switchButton;
    private LinearLayout bottomPanel;
    private LinearLayout micSwitcher;
    private LinearLayout smsSwitcher;
    private LinearLayout cameraSwitcher;
    private LinearLayout buyFull;

    private ImageButton micButton;
    private ImageButton cameraButton;
    private ImageButton smsButton;

    /**
     * Current access level. It is reread from preferences in onCreate and onResume and recomputed
     * by Tools.unionState after each feature toggle. changeTheme handles values 0 to 4.
     */
    private int AccessLevel = 1;
    private String lastActivePackage = "";

    private RippleBackground rippleBackground;
    /**
     * Shared preferences file holding every feature flag, the access level and the tutorial
     * progress; the Tools helpers receive the same object.
     */
    public SharedPreferences sp;
    /**
     * Obtained in onCreate; setCameraState looks up its own local copy rather than using this
     * field.
     */
    DevicePolicyManager mDPM;
    /**
     * Points at AdminReceiver, the component the device-admin request in setDeviceAdmin asks the
     * user to enable.
     */
    ComponentName mAdminName;

    /**
     * Preference key for tutorial progress: 0 runs the full tour, 1 runs only the microphone step,
     * and 2 skips it.
     */
    private String SHOWCASE_ID = "GET_START_SHOWCASE";

    /**
     * Order matters here: sp must exist before setDefaultValues, and every view must be looked up
     * before the listeners, changeTheme and setShowcaseView use it.
     */
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so that classes in secondary dex files can be loaded during
        // the rest of startup.
        MultiDex.install(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        sp = getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(getApplicationContext(), AdminReceiver.class);

        setDefaultValues();

        // setDefaultValues has just written "AccessLevel", so the stored value is read here rather
        // than the default of 2.
        AccessLevel = sp.getInt("AccessLevel", 2);

        instance = this;

        db = new DatabaseHelper(this);
        allowedPackages = db.getAppStringArray();

        bottomPanel = (LinearLayout) findViewById(R.id.bottomPanel);
        buyFull = (LinearLayout) findViewById(R.id.buyFull);
        switchButton = (ImageButton) findViewById(R.id.switchButton);
        micButton = (ImageButton) findViewById(R.id.micButton);
        cameraButton = (ImageButton) findViewById(R.id.cameraButton);
        smsButton = (ImageButton) findViewById(R.id.smsButton);
        titleText = (TextView) findViewById(R.id.titleText);
        micSwitcher = (LinearLayout) findViewById(R.id.micSwitcher);
        smsSwitcher = (LinearLayout) findViewById(R.id.smsSwitcher);
        cameraSwitcher = (LinearLayout) findViewById(R.id.cameraSwitcher);
        rippleBackground = (RippleBackground) findViewById(R.id.rippleBackground);

        // A short tap toggles whichever mic mode the "mic_in_monitoring" preference selects: the
        // watcher when it is true, the hard lock otherwise.
        micSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Boolean isMicWatch = sp.getBoolean("mic_in_monitoring", false);

                if(isMicWatch) {
                    Boolean isMicWatchActive = sp.getBoolean("isMicWatcherEnabled", false);
                    setMicrophoneWatcherState(!isMicWatchActive);
                    // The level is taken from the stored flags, not from the requested value,
                    // because the setters can force a flag to false when a permission is missing.
                    AccessLevel = Tools.unionState(sp);
                }
                else{
                    Boolean isMicBlocked = sp.getBoolean("isMicLocked", false);
                    setMicrophoneState(!isMicBlocked);
                    AccessLevel = Tools.unionState(sp);
                }

                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // A long press does the opposite of a short tap. With monitoring preferred it toggles the
        // hard lock, otherwise it toggles the watcher, so both mic modes can be reached from one
        // control.
        micSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Boolean isMicWatch = sp.getBoolean("mic_in_monitoring", false);

                if(!isMicWatch) {
                    Boolean isMicWatchActive = sp.getBoolean("isMicWatcherEnabled", false);
                    setMicrophoneWatcherState(!isMicWatchActive);

                    AccessLevel = Tools.unionState(sp);

                    sp.edit().putInt("AccessLevel", AccessLevel).commit();

                    changeTheme(AccessLevel);
                    refreshServices(instance, sp, mDPM);
                }
                else{
                    Boolean isMicBlocked = sp.getBoolean("isMicLocked", false);
                    setMicrophoneState(!isMicBlocked);

                    AccessLevel = Tools.unionState(sp);

                    sp.edit().putInt("AccessLevel", AccessLevel).commit();

                    changeTheme(AccessLevel);
                    refreshServices(instance, sp, mDPM);
                }

                return true;
            }
        });

        // The flag is inverted from its stored value. setCameraState may store false instead and
        // start a device-admin request, so the new level is always derived afterwards.
        cameraSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Boolean isCameraBlocked = sp.getBoolean("isCamLocked", false);
                setCameraState(!isCameraBlocked);

                AccessLevel = Tools.unionState(sp);

                sp.edit().putInt("AccessLevel", AccessLevel).commit();
                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // Toggles the SMS flag. Without READ_SMS on Android 6.0 and later, setSmsState stores
        // false and a permission dialog opens.
        smsSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isSmsBlocked = sp.getBoolean("isSmsLocked", false);
                setSmsState(!isSmsBlocked);

                AccessLevel = Tools.unionState(sp);

                sp.edit().putInt("AccessLevel", AccessLevel).commit();
                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        buyFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullVersionAlertDialog();
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Level 3 means everything is unlocked; switching locks everything again
                if (AccessLevel == 3) {
                    // Relocking starts at level 1. If the mic monitoring preference is set it
                    // becomes 2, and the mic is watched rather than hard-locked because both mic
                    // modes are never turned on together here.
                    AccessLevel = 1;

                    Boolean isMicWatch = sp.getBoolean("mic_in_monitoring", false);

                    if(isMicWatch){
                        AccessLevel = 2;
                        setMicrophoneWatcherState(true);
                        setMicrophoneState(false);
                    }
                    else {
                        setMicrophoneWatcherState(false);
                        setMicrophoneState(true);
                    }

                    setSmsState(true);
                    setCameraState(true);
                } else {
                    // Any level other than 3 switches everything off. That includes 0, 1, 2 and 4,
                    // so from a warning state one tap fully unlocks.
                    AccessLevel = 3;
                    setMicrophoneWatcherState(false);
                    setMicrophoneState(false);
                    setSmsState(false);
                    setCameraState(false);
                }

                // Unlike the per-feature toggles, this path stores the level it chose directly
                // instead of asking Tools.unionState. A setter that was refused for lack of a
                // permission can therefore leave the level out of step with the flags until
                // onResume recomputes it.
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // Created on the main thread without an explicit Looper, so it is bound to the main
        // looper. Senders put the foreground app's package name in msg.obj.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                String packageName = (String) msg.obj;
                changeStateByForegroundTask(packageName);
            }
        };

        // Expects a String in msg.obj and shows it as a toast through NotificationTools.
        handlerToast = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                final String message = (String) msg.obj;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationTools.showToast(getBaseContext(), message);
                    }
                });
            }
        };

        Tools.checkDeviceAdministration(getApplicationContext(), sp, mDPM);

        changeTheme(AccessLevel);

        setShowcaseView();

        // Starts the ripple animation if needed and lets Tools start or stop background services
        // for the level just loaded.
        refreshServices(instance, sp, mDPM);
    }

    /**
     * The level is recomputed on every return to the screen, because settings, the widget or
     * background services may have changed the flags while the activity was hidden.
     */
    protected void onResume() {
        AccessLevel = Tools.unionState(sp);
        changeTheme(AccessLevel);
        super.onResume();
    }

    protected void onDestroy() {
        // Saves the last level so that the next onCreate starts from it.
        sp.edit().putInt("AccessLevel", AccessLevel).commit();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the settings item counts as handled. Any other item goes to the superclass.
        boolean isFirst = false;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            this.startActivityForResult(settingsActivity, 1);
            isFirst = true;
        }

        return isFirst || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system screen that asks the user to activate AdminReceiver as a device
     * administrator, with the explanation text from resources. setCameraDisabled depends on that
     * activation.
     */
    private void setDeviceAdmin(){
        int REQUEST_ENABLE = 1;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.admin_description) );
        startActivityForResult(intent, REQUEST_ENABLE);
    }

    /**
     * The ripple stops when the "in_whitelist" preference is true or everything is unlocked (level
     * 3), and runs otherwise. It is only touched on API levels above KitKat. Service work is then
     * always handed to Tools.refreshServices, whatever the branch.
     */
    public final void refreshServices(Context mContext, SharedPreferences sp, DevicePolicyManager mDPM) {

        Boolean IsInWhiteList = sp.getBoolean("in_whitelist", false);

        if(IsInWhiteList) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                rippleBackground.stopRippleAnimation();
            }
        }
        else{
            if(AccessLevel == 3){
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    rippleBackground.stopRippleAnimation();
                }
            }
            else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    rippleBackground.startRippleAnimation();
                }
            }
        }

        Tools.refreshServices(instance, sp, mDPM);
    }

    /**
     * The parameter hides the AccessLevel field, so the caller's value decides the title, widget
     * and colours. Feature icons are chosen from the stored flags. For example, level 3 with
     * "isCamLocked" still true shows the unsafe shield next to a locked camera icon.
     */
    public void changeTheme(int AccessLevel) {

        RelativeLayout background = (RelativeLayout) findViewById(R.id.background);

        // The theme's colorPrimary is applied first, so a level outside 0 to 4 keeps this colour.
        // Level 0 also leaves bottomPanel unchanged.
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        background.setBackgroundColor(typedValue.data);

        Boolean isMicWatcherEnabled = sp.getBoolean("isMicWatcherEnabled", false);
        // When the watcher is on, the mic is reported as not locked even if "isMicLocked" is true,
        // so the watch icon takes priority over the lock icon.
        Boolean isMicBlocked = isMicWatcherEnabled ? false:sp.getBoolean("isMicLocked", false);
        Boolean isSmsBlocked = sp.getBoolean("isSmsLocked", false);
        Boolean isCamBlocked = sp.getBoolean("isCamLocked", false);

        setAppState(AccessLevel);

        updateWidget(AccessLevel, isMicBlocked, isMicWatcherEnabled, isSmsBlocked, isCamBlocked);

        // Besides the direct RemoteViews update, every BaseAppWidget instance is told to refresh.
        // The level and lock flags travel as extras, but the watcher flag is not sent.
        Intent intent = new Intent(this, BaseAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BaseAppWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("AccessLevel", AccessLevel);
        intent.putExtra("isMicLocked", isMicBlocked);
        intent.putExtra("isSmsLocked", isSmsBlocked);
        intent.putExtra("isCamLocked", isCamBlocked);
        sendBroadcast(intent);

        switch (AccessLevel) {
            case 0:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorPrimary));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_safe_xml));
                break;

            case 1:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_safe_lock_xml));
                break;

            case 2:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_safe_mon_xml));
                break;

            case 3:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorUnsavedMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorUnsavedModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_unsafe_xml));
                break;

            case 4:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorWarningMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorWarningModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_warning_xml));
                break;
        }

        // The mic icon has three states: locked, watched, or open. Locked wins, but the flag
        // derivation above already clears it whenever the watcher is on.
        if(isMicBlocked){
            micButton.setBackgroundResource(R.drawable.button_mic_safe_xml);
        }
        else{
            if(isMicWatcherEnabled){
                micButton.setBackgroundResource(R.drawable.button_mic_watch_xml);
            }
            else {
                micButton.setBackgroundResource(R.drawable.button_mic_unsafe_xml);
            }

        }

        if(isSmsBlocked){
            smsButton.setBackgroundResource(R.drawable.button_sms_safe_xml);
        }
        else{
            smsButton.setBackgroundResource(R.drawable.button_sms_unsafe_xml);
        }

        if(isCamBlocked){
            cameraButton.setBackgroundResource(R.drawable.button_camera_safe_xml);
        }
        else{
            cameraButton.setBackgroundResource(R.drawable.button_camera_unsafe_xml);
        }
    }

    /**
     * Called from the handler's thread. Tools decides whether the foreground package changes any
     * state, and only then is the screen repainted on the UI thread. The repaint uses the current
     * AccessLevel field and does not recompute it.
     */
    public void changeStateByForegroundTask(String packageName){

        boolean isUpdated = Tools.changeStateByForegroundTask(getApplicationContext(), packageName);

        if(isUpdated){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeTheme(AccessLevel);
                }
            });
        }
    }

    /**
     * Reads each key with its default and writes it back, so after the first launch every key
     * exists. Later reads with other defaults (such as 2 for the level in onCreate) then see these
     * stored values instead. Each put is committed separately and synchronously.
     */
    private void setDefaultValues() {
        int currentAccessLevel = sp.getInt("AccessLevel", 3);

        boolean isMicLock_key = sp.getBoolean("isMicLocked", false);
        boolean isSmsLock_key = sp.getBoolean("isSmsLocked", false);
        boolean isCamLock_key = sp.getBoolean("isCamLocked", false);
        boolean isMicWatch_key = sp.getBoolean("isMicWatcherEnabled", false);

        sp.edit().putInt("AccessLevel", currentAccessLevel).commit();
        sp.edit().putBoolean("isMicLocked", isMicLock_key).commit();
        sp.edit().putBoolean("isSmsLocked", isSmsLock_key).commit();
        sp.edit().putBoolean("isCamLocked", isCamLock_key).commit();
        sp.edit().putBoolean("isMicWatcherEnabled", isMicWatch_key).commit();
    }

    /**
     * Levels 0, 1 and 2 all show the safe-mode title, 3 the unsafe title, and 4 the warning title.
     * Any other value falls into the default safe title.
     */
    private void setAppState(int state){

        switch (state){
            case 2:
                titleText.setText(getString(R.string.safe_mode));
                break;

            case 3:
                titleText.setText(getString(R.string.unsafe_mode));
                break;

            case 4:
                titleText.setText(getString(R.string.warning_mode));
                break;

            default:
                titleText.setText(getString(R.string.safe_mode));
                break;
        }
    }

    /**
     * If RECORD_AUDIO is missing, the requested lock is replaced by false and the permission
     * dialog from checkMarshMallowPermissionsMic opens. Tools then stores and applies the result.
     */
    private void setMicrophoneState(Boolean isMicLocked){

        Boolean state = isMicLocked;

        if(!checkMarshMallowPermissionsMic()){
            state = false;
        }

        Tools.setMicrophoneState(getBaseContext(), sp, state);
    }

    /**
     * Uses the same permission gate as the hard lock, so without RECORD_AUDIO the watcher is
     * always switched off.
     */
    private void setMicrophoneWatcherState(Boolean isMicWatch){

        Boolean state = isMicWatch;

        if(!checkMarshMallowPermissionsMic()){
            state = false;
        }

        Tools.setMicrophoneWatcherState(getBaseContext(), sp, state);
    }

    /**
     * Only persists the flag and does no blocking work here. A missing READ_SMS permission turns a
     * lock request into false.
     */
    private void setSmsState(Boolean isSmsLocked){

        Boolean state = isSmsLocked;

        if(!checkMarshMallowPermissionsSms()){
            state = false;
        }

        sp.edit().putBoolean("isSmsLocked", state).commit();
    }

    /**
     * When Tools.checkDeviceAdministration returns true, the camera is not touched. The admin
     * request screen opens, the flag is stored as false and an error toast appears, so the next
     * tap starts from unlocked again.
     */
    private void setCameraState(Boolean isCameraLocked){
        if(Tools.checkDeviceAdministration(getApplicationContext(), sp, mDPM)){

            setDeviceAdmin();
            sp.edit().putBoolean("isCamLocked", false).commit();

            Toast mToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.admin_error), Toast.LENGTH_SHORT);
            mToast.show();
        }
        else {
            // These locals hide the mDPM and mAdminName fields but resolve to the same service and
            // AdminReceiver component.
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mDeviceAdminSample = new ComponentName(getApplicationContext(), AdminReceiver.class);
            // DevicePolicyManager.setCameraDisabled requires AdminReceiver to be an active
            // administrator and throws SecurityException otherwise. The branch above is what
            // stands between this call and an inactive admin.
            mDPM.setCameraDisabled(mDeviceAdminSample, isCameraLocked);
            sp.edit().putBoolean("isCamLocked", isCameraLocked).commit();
        }
    }

    private void setShowcaseView() {

        // A fresh install reads 0 and gets the four-step tour. A stored 1 gets only the microphone
        // step, and 2 or anything else gets no tour.
        int firstRunShowcase = sp.getInt(SHOWCASE_ID, 0);

        if (firstRunShowcase == 0){

            final TapTargetSequence showcaseTutorial = new TapTargetSequence(MainActivity.this)
                    .targets(
                            TapTarget.forView(switchButton, getResources().getString(R.string.app_name), getResources().getString(R.string.tutorial_switch))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),

                            TapTarget.forView(micSwitcher, getResources().getString(R.string.mic_on), getResources().getString(R.string.tutorial_switch_mic))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),

                            TapTarget.forView(smsSwitcher, getResources().getString(R.string.sms_on), getResources().getString(R.string.tutorial_switch_sms))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),

                            TapTarget.forView(cameraSwitcher, getResources().getString(R.string.camera_on), getResources().getString(R.string.tutorial_switch_cam))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true)
                            )
                    .listener(new TapTargetSequence.Listener() {

                        // Only finishing every step leads on to the settings prompt. Cancelling a
                        // step ends the tour silently.
                        @Override
                        public void onSequenceFinish() {
                            showAlertUpdateSettingsDialog();
                        }

                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {

                        }
                    });

            // start() only begins the sequence. The code below runs at once, so the tour is marked
            // as seen even if the user leaves mid-way.
            showcaseTutorial.start();
        }
        else if (firstRunShowcase == 1){

            final TapTargetSequence showcaseTutorial = new TapTargetSequence(MainActivity.this)
                    .targets(
                            TapTarget.forView(micSwitcher, getResources().getString(R.string.mic_on), getResources().getString(R.string.tutorial_switch_mic))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true))
                    .listener(new TapTargetSequence.Listener() {

                        @Override
                        public void onSequenceFinish() {
                            showAlertUpdateSettingsDialog();
                        }

                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {

                        }
                    });

            showcaseTutorial.start();
        }

        // Written whatever branch ran, so each tutorial is shown at most once per value of the
        // key.
        sp.edit().putInt(SHOWCASE_ID, 2).commit();
    }

    /**
     * Builds one RemoteViews for all BaseAppWidget instances. Every button is first reset to its
     * safe icon, then the level sets the shield, and finally the mic, SMS and camera flags
     * override the feature icons. For example, level 2 with SMS unlocked ends with the safe shield
     * and the unsafe SMS icon.
     */
    private void updateWidget(int accessLevel, Boolean isMicBlocked, Boolean isMicWatcherEnabled, Boolean isSmsBlocked, Boolean isCamBlocked) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);
        ComponentName thisWidget = new ComponentName(this, BaseAppWidget.class);

        views.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        views.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);

        // Only the shield result of this switch survives. Any feature icon set here is replaced by
        // the flag checks that follow.
        switch (accessLevel){
            case 0:
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;

            case 1:
                views.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
                views.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
                views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;

            case 2:
                views.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
                views.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
                views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;

            case 3:
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_unsafe_xml);
                break;

            case 4:
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_warning_xml);
                break;
        }

        if(isMicBlocked){
            views.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        }
        else{
            if(isMicWatcherEnabled){
                views.setImageViewResource(R.id.micButton, R.drawable.button_mic_watch_xml);
            }
            else {
                views.setImageViewResource(R.id.micButton, R.drawable.button_mic_unsafe_xml);
            }

        }

        if(isSmsBlocked){
            views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        }
        else{
            views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_unsafe_xml);
        }

        if(isCamBlocked){
            views.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        }
        else{
            views.setImageViewResource(R.id.camButton, R.drawable.button_camera_unsafe_xml);
        }

        // Replaces the whole view set of every instance of the widget provider at once.
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Read by other components through MainActivity.instance, which is why these handlers are
     * public.
     */
    public Handler handler;
    public Handler handlerToast;

    /**
     * Returns true on API 22 and below, or when READ_SMS is granted. Otherwise it shows a dialog
     * and returns false at once without waiting for the user. The dialog's positive button opens
     * this app's system details page, where the permission can be granted.
     */
    private Boolean checkMarshMallowPermissionsSms() {

        Boolean granted = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !hasPermissions(Manifest.permission.READ_SMS)){

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.settings_marshmallow_sms_permissions)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){

                            // The package: URI targets this app's own entry in the system
                            // application settings.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivityForResult(intent, 168);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        else{
            granted = true;
        }

        return granted;
    }

    /**
     * Same flow as the SMS check, but for RECORD_AUDIO, and it is shared by both mic lock and mic
     * watcher. Each refused toggle shows the dialog again.
     */
    private Boolean checkMarshMallowPermissionsMic() {

        Boolean granted = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !hasPermissions(Manifest.permission.RECORD_AUDIO)){

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.settings_marshmallow_microphone_permissions)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivityForResult(intent, 168);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        else{
            granted = true;
        }

        return granted;
    }

    /**
     * Returns true when every listed permission is granted, stopping at the first one that is
     * missing. It also returns true below Android 6.0, where install-time grants apply, and for an
     * empty argument list.
     */
    public boolean hasPermissions(@NonNull String... permissions) {

        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean tempGranted;

            for (String permission : permissions) {

                tempGranted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

                if(!tempGranted){
                    granted = tempGranted;
                    break;
                }
            }
        }

        return granted;
    }

    /**
     * Offers to open the full version's store page. The market: scheme needs a store app; when
     * none handles it, ActivityNotFoundException is caught and a web URL is opened instead.
     */
    private void showFullVersionAlertDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.buyFullVersionDialog)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=ru.quavinex.paranoia")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=ru.quavinex.paranoia")));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which){

                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Shown after the full tutorial finishes. Accepting opens SettingsActivity with the same
     * request code (1) that the options menu uses.
     */
    private void showAlertUpdateSettingsDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.show_dialog_info_update_settings)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        Intent settingsActivity = new Intent(instance, SettingsActivity.class);
                        startActivityForResult(settingsActivity, 1);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which){

                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info).show();
    }
}
