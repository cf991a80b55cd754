package ru.quavinex.paranoiafree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.quavinex.paranoiafree.Utils.Tools;

/**
 * The settings screen. Its values go to the app's own preference file, where every reader looks.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(Tools.TAG);
        addPreferencesFromResource(R.xml.preferences);
    }
}
