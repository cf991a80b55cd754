/*
 * Builds and posts the app's notifications and toasts, each gated by a flag in the preferences
 * file named by Tools.TAG. The status notification reuses one static builder: getNotification
 * picks its icon through setIconNotify, fills in default text for the protection state and links
 * it to MainActivity, and showNotification posts the result. Alerts reuse a second static builder
 * and may play a sound and add vibration, while the application prompt and toasts are built fresh
 * on each call. Because the builders are static and shared, settings left by one call, such as the
 * ongoing flag, carry into the next.
 */
package ru.quavinex.paranoiafree.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Random;

import ru.quavinex.paranoiafree.MainActivity;
import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.WhitelistAppActivity;

/**
 * Builds the app's notifications under fixed IDs: the status notification is 1 (the one the
 * services run in the foreground with), the alert is 777 and the application prompt is 999.
 * Posting again under the same ID replaces the one already shown.
 */
public class NotificationTools {

    /**
     * Shared status builder, created once on the first getNotification call with that call's
     * context and reused afterwards. setIconNotify writes its icon, so getNotification must have
     * created it before that method runs. Its settings persist between calls: setOngoing changes
     * only when a default description is filled in.
     */
    private static Notification.Builder notification;
    /**
     * Alert builder, created lazily in showAlertNotification and reused across alerts in the same
     * way.
     */
    private static Notification.Builder alert;
    private static String NOTIFICATION_ID = "notify_ID";

    /**
     * Posts only when getNotification returns one. When the icon setting is off, getNotification
     * has already cancelled ID 1 and returned null.
     */
    public static void showNotification(Context context, int type, String title, String description) {

        Notification n = getNotification(context, type, title, description);
        if (n != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, n);
        }
    }

    /**
     * Returns null and cancels notification 1 when SETTINGS_NOTIFY_ICON is false. A null title or
     * description falls back to a string resource.
     */
    public static Notification getNotification(Context context, int type, String title, String description) {
        Notification result = null;
        SharedPreferences sp = context.getSharedPreferences(Tools.TAG, Context.MODE_PRIVATE);
        Boolean access = false;

        // SETTINGS_NOTIFY_ICON defaults to true, so the status notification shows until the
        // setting is explicitly turned off.
        if (sp.getBoolean(Tools.SETTINGS_NOTIFY_ICON, true)) {
            if (notification == null) {
                notification = new Notification.Builder(context);
                notification.setOnlyAlertOnce(true);
                notification.setWhen(0);
            }

            // While the foreground app is whitelisted the icon is THEME_UNSAFE whatever type was
            // passed. For example, type THEME_SAFE_LOCK inside a whitelisted app still gets the
            // unsafe icon.
            if (!sp.getBoolean(Tools.IN_WHITELIST, false)) {
                setIconNotify(context, type);
            } else {
                setIconNotify(context, Tools.THEME_UNSAFE);
            }

            if (title == null) {
                title = context.getResources().getString(R.string.app_name);
            }

            // Only a null description gets default text and an ongoing choice. The two safe types
            // make the notification ongoing, and unsafe and warning make it dismissible.
            // THEME_ALERT or THEME_DEFAULT with a null description leaves the text null and the
            // ongoing flag as the previous call left it.
            if (description == null) {
                if (type == Tools.THEME_SAFE_LOCK) {
                    description = context.getResources().getString(R.string.safe_mode);
                    notification.setOngoing(true);
                    access = true;
                }
                if (type == Tools.THEME_SAFE_MON) {
                    description = context.getResources().getString(R.string.safe_mode);
                    notification.setOngoing(true);
                    access = true;
                }
                if (type == Tools.THEME_UNSAFE) {
                    description = context.getResources().getString(R.string.unsafe_mode);
                    notification.setOngoing(false);
                }
                if (type == Tools.THEME_WARNING) {
                    description = context.getResources().getString(R.string.warning_mode);
                    notification.setOngoing(false);
                }
            }
            notification.setContentTitle(title);
            notification.setContentText(description);
            // CLEAR_TOP with SINGLE_TOP makes a tap bring back a running MainActivity rather than
            // stack a new one on top of it.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            notification.setContentIntent(intent);

            // A new Notification is built on each call from the builder's current state.
            result = notification.build();
        } else {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        }
        return result;
    }

    /**
     * Posts the application prompt under ID 999. The tap and both actions fire the same
     * PendingIntent to WhitelistAppActivity.
     */
    public static void showApplicationNotification(Context context, String packageName) {
        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setWhen(0);

        mBuilder.setSmallIcon(R.drawable.ic_stat_action_help);

        // FLAG_ACTIVITY_NEW_TASK lets the activity start in its own task when the intent fires
        // from the notification shade.
        Intent intent = new Intent(context, WhitelistAppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // The same text goes into the content text and into BigTextStyle, so the expanded view
        // shows it in full rather than cut to one line.
        String nText = "Приложения нет в списке разрешенных. Разрешить однократно или добавить к исключениям?";

        mBuilder.setContentTitle("Paranoia")
                .setContentText(nText)
                .setStyle(new Notification.BigTextStyle().bigText(nText))
                .setAutoCancel(true)
                .addAction(R.drawable.ic_stat_navigation_close, "Однократно", pIntent)
                .addAction(R.drawable.ic_stat_navigation_check, "Добавить в разрешенные", pIntent)
                .setContentIntent(pIntent)
                .setOngoing(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(999, mBuilder.build());
    }

    /**
     * Does nothing unless SETTINGS_NOTIFY is true, and that setting defaults to false. Title and
     * description are used as passed, with no fallback, and each alert replaces the previous one
     * under ID 777.
     */
    public static void showAlertNotification(Context context, int type, String title, String description) {
        SharedPreferences sp = context.getSharedPreferences(Tools.TAG, Context.MODE_PRIVATE);
        if (sp.getBoolean(Tools.SETTINGS_NOTIFY, false)) {
            if (alert == null) {
                alert = new Notification.Builder(context);
            }

            // The large icon is decoded and set only from Lollipop on; both branches set the same
            // small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alert.setSmallIcon(R.drawable.ic_alert_mini);
                alert.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alert));
            } else {
                alert.setSmallIcon(R.drawable.ic_alert_mini);
            }

            // When vibration is enabled, it is OR-ed into this base value before setDefaults.
            int defaults = 20;

            // The sound does not go through the notification: the raw alert resource is played at
            // once through a Ringtone. Any exception there is printed, and the alert is still
            // posted.
            if (sp.getBoolean(Tools.SETTINGS_SOUND, false)) {
                try {
                    Uri notification = Uri.parse("android.resource://ru.quavinex.paranoiafree/" + R.raw.alert);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.play();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            if (sp.getBoolean(Tools.SETTINGS_VIBRO, false)) {
                defaults = defaults | Notification.DEFAULT_VIBRATE;
            }

            alert.setDefaults(defaults);

            alert.setContentTitle(title);
            alert.setContentText(description);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(777, alert.build());
        }
    }

    /**
     * SETTINGS_LEVEL_TOAST works inversely: toasts show while it is false, its default, and are
     * suppressed once it is true.
     */
    public static void showToast(Context context, String message) {
        SharedPreferences sp = context.getSharedPreferences(Tools.TAG, Context.MODE_PRIVATE);
        if (!sp.getBoolean(Tools.SETTINGS_LEVEL_TOAST, false)) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Sets the small icon of the shared status builder. Lollipop and later get the full icons and
     * older versions get the mini variants. THEME_DEFAULT or any other value leaves the previous
     * icon in place.
     */
    public static void setIconNotify(Context context, int type) {
        switch (type) {
            case Tools.THEME_SAFE_LOCK:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_lock);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_mini_lock);
                }
                break;
            case Tools.THEME_SAFE_MON:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_mon);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_mini_mon);
                }
                break;
            case Tools.THEME_UNSAFE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_unsafe);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_unsafe_mini);
                }
                break;
            case Tools.THEME_WARNING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_warning);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_warning_mini);
                }
                break;
            case Tools.THEME_ALERT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_alert);
                } else {
                    notification.setSmallIcon(R.drawable.ic_alert_mini);
                }
        }
    }

    /**
     * nextInt(8999) yields 0 to 8998, so the result lies between 1000 and 9998 inclusive.
     */
    private static int getRandomInt() {
        Random rnd = new Random();
        return rnd.nextInt(8999) + 1000;
    }
}
