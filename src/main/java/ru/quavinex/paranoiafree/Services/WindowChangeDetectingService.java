/*
 * Accessibility service that listens only for window-state changes and forwards the package of
 * each newly shown activity to the foreground-state logic. When MainActivity is open the package
 * goes through its changeStateByForegroundTask; otherwise it goes through
 * Tools.changeStateByForegroundTask with the application context.
 */
package ru.quavinex.paranoiafree.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import ru.quavinex.paranoiafree.MainActivity;
import ru.quavinex.paranoiafree.Utils.Tools;

public class WindowChangeDetectingService extends AccessibilityService {


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        setServiceInfo(config);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        final int eventType = event.getEventType();
        try {
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                // Building the name throws if the event lacks a package or class name; the outer
                // catch drops such events.
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(),
                        event.getClassName().toString());
                // Only events whose class resolves to a registered activity are forwarded.
                boolean isActivity = (tryGetActivity(componentName) != null);
                if (isActivity) {
                    final MainActivity activity = MainActivity.instance;
                    if (activity != null) {
                        if (componentName != null) {
                            activity.changeStateByForegroundTask(componentName.getPackageName());
                        } else {
                            Tools.changeStateByForegroundTask(getApplicationContext(), componentName.getPackageName());
                        }
                    } else {
                        Tools.changeStateByForegroundTask(getApplicationContext(), componentName.getPackageName());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null rather than throwing when the component is not a known activity.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onInterrupt() {
    }
}
