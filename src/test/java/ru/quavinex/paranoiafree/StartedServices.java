/*
 * Drains Robolectric's recorded start and stop intents for the application and returns their
 * component class names in the order they were recorded. Each call consumes that queue, so a later
 * call returns only intents recorded since.
 */
package ru.quavinex.paranoiafree;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Class names of the services started (or stopped) since the last call. */
final class StartedServices {
    static List<String> started(Application app) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    static List<String> stopped(Application app) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }
}
