/*
 * Picker screen that lists launchable installed apps with a check box for whitelist membership.
 * onCreate takes one snapshot of installed applications. Each onResume shows a progress dialog and
 * walks that snapshot on a background thread, building App objects with label, icon, package name
 * and the in-list flag from DatabaseHelper.checkAppAccess. The finished list goes by Handler
 * message to the UI thread, which dismisses the dialog, stores it in installedApps and binds a new
 * ApplicationsListAdapter. Both row taps and check box taps go through DatabaseHelper.insertApp,
 * and set the flag to whether its result is non-zero.
 */
package ru.quavinex.paranoiafree;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoiafree.Adapters.ApplicationsListAdapter;
import ru.quavinex.paranoiafree.Models.App;
import ru.quavinex.paranoiafree.Utils.DatabaseHelper;

public class WhitelistAppActivity extends AppCompatActivity {
    public SharedPreferences sp;
    Activity mActivity;
    /**
     * Shared with the item click listener set up in fillApplicationListView.
     */
    DatabaseHelper db;

    List<ApplicationInfo> apps;
    List<App> installedApps;

    ListView listViewApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist_app);

        mActivity = this;

        sp = getSharedPreferences("PARANOIAFREE_PREFERENCE", Context.MODE_PRIVATE);

        db = new DatabaseHelper(getBaseContext());

        // Taken once per activity creation, so later resumes rescan this same snapshot rather than
        // asking the system again.
        apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        installedApps = new ArrayList<>();

        listViewApp = (ListView) findViewById(R.id.listViewApp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Indeterminate and not cancelable, so the dialog stays until the handler dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(
                WhitelistAppActivity.this,
                getResources().getString(R.string.title_whitelist_applications),
                getResources().getString(R.string.message_whitelist_applications),
                true, false);

        // Built in onResume on the main thread, so handleMessage runs on the UI thread where the
        // list view may be touched.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                super.handleMessage(msg);
                // msg.obj is the list the scan thread built, sent with what value 0.
                installedApps = (List<App>) msg.obj;
                fillApplicationListView();

            }
        };

        // Each scan fills a list of its own, so a scan still running from an earlier resume never
        // adds to this one and repeated resumes do not duplicate entries.
        final List<App> scanned = new ArrayList<>();

        // Loading labels and icons for every package is slow, so it runs off the UI thread.
        // The list becomes installedApps only when the handler message brings it, so the UI never
        // reads a half-built list.
        new Thread() {
            @Override
            public void run() {
                // The thread gets its own PackageManager and DatabaseHelper instead of using the
                // activity's fields.
                PackageManager packageManager = getApplicationContext().getPackageManager();
                DatabaseHelper db = new DatabaseHelper(getBaseContext());
                for (ApplicationInfo app : apps) {
                    // An app passes when any one of the four checkPermission calls returns
                    // something other than PERMISSION_GRANTED.
                    if (packageManager.checkPermission(Manifest.permission_group.MICROPHONE, app.packageName) != PackageManager.PERMISSION_GRANTED
                            || packageManager.checkPermission(Manifest.permission_group.SMS, app.packageName) != PackageManager.PERMISSION_GRANTED
                            || packageManager.checkPermission(Manifest.permission_group.CAMERA, app.packageName) != PackageManager.PERMISSION_GRANTED
                            || packageManager.checkPermission(Manifest.permission_group.PHONE, app.packageName) != PackageManager.PERMISSION_GRANTED) {
                        // Packages without a launch intent are left out of the list.
                        if (packageManager.getLaunchIntentForPackage(app.packageName) != null) // if application has launch intent
                        {
                            App a = new App((String) packageManager.getApplicationLabel(app), app.loadIcon(packageManager), app.packageName, false);
                            // The initial check box state comes from the database, not from
                            // anything stored on this screen.
                            boolean inList = db.checkAppAccess(app.packageName);
                            a.setInList(inList);
                            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) {
                                scanned.add(a);
                            } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                                scanned.add(a);
                            } else {
                                scanned.add(a);
                            }
                        }
                    }
                }
                // Hands the complete list to the UI thread.
                handler.obtainMessage(0, scanned).sendToTarget();
            }
        }.start();
    }

    private void fillApplicationListView() {
        // The adapter wraps installedApps itself, so flag changes made through either reach the
        // same App objects.
        ApplicationsListAdapter mAdapter = new ApplicationsListAdapter(this, android.R.layout.simple_list_item_1, installedApps);
        listViewApp.setAdapter(mAdapter);
        listViewApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App app = (App) parent.getItemAtPosition(position);
                // A row tap follows the same rule as the check box: a non-zero insertApp result
                // marks the app as in the list.
                boolean inList = (int) db.insertApp(app) != 0;
                app.setInList(inList);
                CheckBox sw = (CheckBox) parent.findViewById(R.id.switchApp);
                sw.setChecked(inList);

                // notifyDataSetChanged rebinds the rows, so every check box redraws from its App's
                // flag.
                ApplicationsListAdapter la = (ApplicationsListAdapter) listViewApp.getAdapter();
                la.getItem(position).setInList(inList);
                la.notifyDataSetChanged();
            }
        });
    }
}
