/*
 * A home-screen widget that flips lock flags for the microphone, SMS and camera, keeps them in the
 * private "PARANOIAFREE_PREFERENCE" preferences file, and redraws its buttons to match. onUpdate
 * gives each of the four buttons a broadcast PendingIntent that sends a custom action back to this
 * same provider. onReceive reads the stored flags and applies the toggle for that action. It then
 * recomputes AccessLevel through Tools.unionState, redraws every widget instance through
 * updateWidget and starts ClickNotificationWidgetService. onEnabled and onDisabled start and stop
 * that service as the first instance is added and the last is removed.
 */
package ru.quavinex.paranoiafree.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Services.ClickNotificationWidgetService;
import ru.quavinex.paranoiafree.Utils.Tools;

/**
 * Implementation of App Widget functionality.
 */
public class BaseAppWidget extends AppWidgetProvider {
    /**
     * Each button has its own action string, so the four PendingIntents stay distinct even though
     * they share request code 0 and target the same class.
     */
    private static final String SHIELD_BUTTON_CLICK_ACTION = "ShieldButtonCustomAction";
    private static final String MIC_BUTTON_CLICK_ACTION = "MicButtonCustomAction";
    private static final String CAM_BUTTON_CLICK_ACTION = "CamButtonCustomAction";
    private static final String SMS_BUTTON_CLICK_ACTION = "SmsButtonCustomAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass sends standard widget broadcasts on to onUpdate, onEnabled and
        // onDisabled. The code below still runs for every broadcast, so a standard update also
        // redraws the icons and starts the service.
        super.onReceive(context, intent);
        String widgetAction = intent.getAction();
        SharedPreferences sp = context.getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        Boolean micWatch = sp.getBoolean("isMicWatcherEnabled", false);
        // The microphone watcher and the microphone lock exclude each other here: while the
        // watcher flag is set, the lock is read as false whatever value is stored.
        Boolean mic = micWatch ? false : sp.getBoolean("isMicLocked", false);
        Boolean sms = sp.getBoolean("isSmsLocked", false);
        Boolean cam = sp.getBoolean("isCamLocked", false);
        // Access level: 0 stopped, 1 safe, 2 safe with monitoring, 3 unsafe, 4 warning
        int state = sp.getInt("AccessLevel", 3);

        // The shield button switches everything at once. From state 3 it goes to safe mode; from
        // any other state, including 0 and 4, it goes to 3 with every flag cleared. For example,
        // with state 3 and mic_in_monitoring true, the result is state 2, watcher on, mic lock
        // off, and camera and SMS locked.
        if (SHIELD_BUTTON_CLICK_ACTION.equals(widgetAction)) {
            Boolean isNotUnsafe;
            if (state == 3){
                state = 1;
                if (sp.getBoolean("mic_in_monitoring", false)){
                    state = 2;
                    micWatch = true;
                    mic = false;
                } else {
                    mic = true;
                    micWatch = false;
                }
                // This chained assignment sets cam, sms and isNotUnsafe to the same value; the
                // else branch does the same with false.
                cam = sms = isNotUnsafe = true;
            } else {
                state = 3;
                cam = sms = micWatch = mic = isNotUnsafe = false;
            }
            // commit() writes synchronously, so these values are already in sp when
            // Tools.unionState(sp) runs below.
            edit.putInt("AccessLevel", state).commit();
            edit.putBoolean("isMicLocked", mic).commit();
            edit.putBoolean("isMicWatcherEnabled", micWatch).commit();
            edit.putBoolean("isSmsLocked", isNotUnsafe).commit();
            edit.putBoolean("isCamLocked", isNotUnsafe).commit();
        }

        // With mic_in_monitoring on, the button flips the watcher and clears the lock. Otherwise
        // it flips only the lock, and micWatch keeps the value read above. For example, with
        // monitoring on and the watcher off, the watcher becomes true and the lock false.
        if (MIC_BUTTON_CLICK_ACTION.equals(widgetAction)){
            if (sp.getBoolean("mic_in_monitoring", false)){
                micWatch = !sp.getBoolean("isMicWatcherEnabled", false);
                mic = false;
            } else {
                mic = !sp.getBoolean("isMicLocked", false);
            }
            edit.putBoolean("isMicWatcherEnabled", micWatch).commit();
            edit.putBoolean("isMicLocked", mic).commit();
        }
        if (SMS_BUTTON_CLICK_ACTION.equals(widgetAction)){
            // The SMS and camera buttons each invert the stored flag and commit it at once.
            sms = !sms;
            edit.putBoolean("isSmsLocked", sms).commit();
        }
        if (CAM_BUTTON_CLICK_ACTION.equals(widgetAction)){
            cam = !cam;
            edit.putBoolean("isCamLocked", cam).commit();
        }

        // AccessLevel is recomputed from the preferences for every broadcast, whatever the action,
        // and this replaces the level that the shield branch wrote.
        state = Tools.unionState(sp);
        edit.putInt("AccessLevel", state).commit();

        // The redraw uses the local flag values rather than reading the preferences again.
        updateWidget(context, state, mic, micWatch, sms, cam);

        Intent startServiceIntent = new Intent(context.getApplicationContext(), ClickNotificationWidgetService.class);
        context.startService(startServiceIntent);
    }

    @Override
    public void onEnabled(Context context){
        Intent startServiceIntent = new Intent(context.getApplicationContext(), ClickNotificationWidgetService.class);
        context.startService(startServiceIntent);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context){
        Intent stopServiceIntent = new Intent(context.getApplicationContext(), ClickNotificationWidgetService.class);
        context.stopService(stopServiceIntent);
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // Every instance gets identical PendingIntents, each carrying the full appWidgetIds
            // array instead of only its own id.
            views.setOnClickPendingIntent(R.id.shieldButton, buildShieldButtonPendingIntent(context, appWidgetIds));
            views.setOnClickPendingIntent(R.id.micButton, buildMicButtonPendingIntent(context, appWidgetIds));
            views.setOnClickPendingIntent(R.id.smsButton, buildSmsButtonPendingIntent(context, appWidgetIds));
            views.setOnClickPendingIntent(R.id.camButton, buildCamButtonPendingIntent(context, appWidgetIds));

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static PendingIntent buildShieldButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentShieldButton = new Intent(context, BaseAppWidget.class);
        intentShieldButton.setAction(SHIELD_BUTTON_CLICK_ACTION);
        intentShieldButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // last id array passed in is the one delivered.
        return(PendingIntent.getBroadcast(context, 0, intentShieldButton, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static PendingIntent buildMicButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentMicButton = new Intent(context, BaseAppWidget.class);
        intentMicButton.setAction(MIC_BUTTON_CLICK_ACTION);
        intentMicButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return(PendingIntent.getBroadcast(context, 0, intentMicButton, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static PendingIntent buildCamButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentCamButton = new Intent(context, BaseAppWidget.class);
        intentCamButton.setAction(CAM_BUTTON_CLICK_ACTION);
        intentCamButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return(PendingIntent.getBroadcast(context, 0, intentCamButton, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static PendingIntent buildSmsButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentSmsButton = new Intent(context, BaseAppWidget.class);
        intentSmsButton.setAction(SMS_BUTTON_CLICK_ACTION);
        intentSmsButton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return(PendingIntent.getBroadcast(context, 0, intentSmsButton, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * One RemoteViews is pushed to all instances of this provider through its ComponentName, not
     * one id at a time.
     */
    private void updateWidget(Context context, int state, Boolean micState, Boolean micWatcherState, Boolean smsState, Boolean cameraState)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        ComponentName thisWidget = new ComponentName(context, BaseAppWidget.class);

        // These defaults remain for the three feature buttons only until the branches below set
        // them. The shield default stays only if state matches no case, and then the background
        // keeps its layout value.
        views.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        views.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);

        // State 3 shows the unsafe colour and icon, 4 the warning colour, and 0, 1 and 2 the saved
        // colour. The shield icon is plain for 0, a lock for 1 and a monitor for 2.
        switch (state){
            case 3:
                views.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorUnsavedMode);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_unsafe_xml);
                break;
            case 2:
                views.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_mon_xml);
                break;
            case 1:
                views.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_lock_xml);
                break;
            case 4:
                views.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorWarningMode);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_warning_xml);
                break;
            case 0:
                views.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);
                views.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;
        }

        // The lock takes priority: the watch icon appears only when the lock is off and the
        // watcher is on, and the unsafe icon only when both are off.
        if (micState) {
            views.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        } else {
            if (micWatcherState) {
                views.setImageViewResource(R.id.micButton, R.drawable.button_mic_watch_xml);
            } else {
                views.setImageViewResource(R.id.micButton, R.drawable.button_mic_unsafe_xml);
            }
        }
        if (smsState) {
            views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        } else {
            views.setImageViewResource(R.id.smsButton, R.drawable.button_sms_unsafe_xml);
        }
        if (cameraState) {
            views.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        } else {
            views.setImageViewResource(R.id.camButton, R.drawable.button_camera_unsafe_xml);
        }

        // This replaces the whole view of each instance, click handlers included, since this
        // RemoteViews sets no PendingIntents.
        manager.updateAppWidget(thisWidget, views);
    }

}
