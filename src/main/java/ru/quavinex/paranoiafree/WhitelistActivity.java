/*
 * Screen that lists the whitelisted apps and offers a floating button leading to the app picker.
 * onCreate builds the button and finds the list view. Each onResume reloads the apps from
 * DatabaseHelper.getAppList, fills in each label and icon from PackageManager, and sets a new
 * AllowedApplicationsListAdapter on the list, so picks made on the other screen show up on return.
 * The adapter holds the same list object, so its deletions edit allowedApps directly.
 */
package ru.quavinex.paranoiafree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoiafree.Adapters.AllowedApplicationsListAdapter;
import ru.quavinex.paranoiafree.Models.App;
import ru.quavinex.paranoiafree.Utils.DatabaseHelper;
import ru.quavinex.paranoiafree.Utils.FloatingActionButton;

public class WhitelistActivity extends AppCompatActivity {
    List<App> allowedApps;
    ListView listView;
    Context mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);

        mActivity = this.getBaseContext();

        FloatingActionButton fabButton;
        // Lollipop and later use the getDrawable overload that takes a theme; older versions only
        // have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fabButton = new FloatingActionButton.Builder(this)
                    .withDrawable(getResources().getDrawable(R.drawable.ic_content_add, getApplicationContext().getTheme()))
                    .withButtonColor(Color.parseColor("#7ac85b"))
                    .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                    .withMargins(0, 0, 16, 16)
                    .create();
        } else {
            fabButton = new FloatingActionButton.Builder(this)
                    .withDrawable(getResources().getDrawable(R.drawable.ic_content_add))
                    .withButtonColor(Color.parseColor("#7ac85b"))
                    .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                    .withMargins(0, 0, 16, 16)
                    .create();
        }
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wlActivity = new Intent(WhitelistActivity.this.getBaseContext(), WhitelistAppActivity.class);
                // Request code 1; the list is rebuilt by onResume when this screen comes back to
                // the front.
                WhitelistActivity.this.startActivityForResult(wlActivity, 1);
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        // Starts empty so the field is not null before onResume fills it.
        allowedApps = new ArrayList<>();
    }


    @Override
    protected void onResume() {
        super.onResume();
        DatabaseHelper db = new DatabaseHelper(getBaseContext());
        // Each resume replaces the list with a fresh read, dropping any in-memory state from
        // before.
        allowedApps = db.getAppList();

        fillApplicationListView();
    }

    private void fillApplicationListView() {
        PackageManager pm = getPackageManager();
        for (int i = 0; i < allowedApps.size(); i++) {
            App a = allowedApps.get(i);
            try {
                // Looks up the installed package by name; a package that is no longer installed
                // throws NameNotFoundException.
                String appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA));
                Drawable appIcon = pm.getApplicationIcon(pm.getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA));
                a.setName(appName);
                a.setIcon(appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            allowedApps.set(i, a);
        }

        // A new adapter is built on each resume; its getView inflates its own row layout, so the
        // layout passed here is not the one the rows use.
        AllowedApplicationsListAdapter mAdapter = new AllowedApplicationsListAdapter(this, android.R.layout.simple_list_item_1, allowedApps);
        listView.setAdapter(mAdapter);
    }
}
