/*
 * Keeps a SQLite table WLApp of package names and offers toggle, delete, list and membership
 * queries over it. Every method opens the writable database itself and closes it before returning.
 * insertApp acts as a toggle: a missing package is added, and an existing one is removed through
 * deleteApp.
 */
package ru.quavinex.paranoiafree.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoiafree.Models.App;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Any version bump only re-runs onCreate, whose IF NOT EXISTS leaves existing rows untouched.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "DB";
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS WLApp (_id INTEGER PRIMARY KEY UNIQUE, packageName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Returns the new row id when the package was absent, or 0 after removing a package that was
     * already stored.
     */
    public long insertApp(App app) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        Cursor mCursor;

        String rQuery = "select _id from WLApp where packageName = ?";
        // The "" prefix turns a null package name into the string "null" instead of a null bind
        // argument.
        mCursor = db.rawQuery(rQuery, new String[]{"" + app.getPackageName()});
        if (mCursor != null)
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }

        insertValues.put("packageName", app.getPackageName());
        long res;

        if (mCursor.getCount() == 0) {

            res = db.insert("WLApp", null, insertValues);

        } else {

            deleteApp(app.getPackageName());

            res = 0;
        }

        mCursor.close();
        db.close();
        return res;
    }

    public void deleteApp(String appID) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("delete from WLApp where packageName = ?", new String[]{"" + appID});
            // Vacuum rebuilds the file after each delete to reclaim the freed space.
            db.execSQL("vacuum");
        } catch (Exception e) {
            db.close();
        }
        db.close();
    }

    /**
     * Builds one App per row with only the package name filled in; an empty table gives an empty
     * list.
     */
    public ArrayList<App> getAppList() {
        ArrayList<App> res = new ArrayList<App>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mCursor;

        String rQuery;

        rQuery = "select * from WLApp";
        mCursor = db.rawQuery(rQuery, new String[]{});
        if (mCursor != null)
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                do {
                    App app = new App("", null, "", true);
                    app.setPackageName(mCursor.getString(mCursor.getColumnIndex("packageName")));
                    res.add(app);
                }
                while (mCursor.moveToNext());
            }

        mCursor.close();
        db.close();

        return res;
    }

    public List<String> getAppStringArray() {
        List<String> res = new ArrayList<String>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor mCursor;

        String rQuery;

        rQuery = "select * from WLApp";
        mCursor = db.rawQuery(rQuery, new String[]{});
        if (mCursor != null)
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                do {
                    String pn = mCursor.getString(mCursor.getColumnIndex("packageName"));
                    res.add(pn);
                }
                while (mCursor.moveToNext());
            }

        mCursor.close();
        db.close();

        return res;
    }

    /**
     * True when at least one row matches the package name exactly.
     */
    public Boolean checkAppAccess(String packageName) {

        SQLiteDatabase db = this.getWritableDatabase();
        Boolean res = false;
        Cursor mCursor;

        String rQuery = "select packageName from WLApp where packageName = ?";

        mCursor = db.rawQuery(rQuery, new String[]{"" + packageName});

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                res = true;
            }
        }
        mCursor.close();
        db.close();

        return res;
    }
}
