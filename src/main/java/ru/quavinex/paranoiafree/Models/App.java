/*
 * Holds one application's label, icon, package name and whitelist flag in plain mutable fields,
 * each with a getter and setter. The constructor fills those four fields, while appPermissions
 * starts as an empty list that only setAppPermissions replaces.
 */
package ru.quavinex.paranoiafree.Models;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed or whitelisted application: label, icon, package name and whether it is in the
 * whitelist.
 */
public class App {
    private String name;
    private Drawable icon;
    private String packageName;
    private boolean inList;
    private List<String> appPermissions = new ArrayList<String>();

    public App(String name, Drawable icon, String packageName, boolean inList) {
        this.name = name;
        this.icon = icon;
        this.packageName = packageName;
        this.inList = inList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits the caller makes to that
     * list show up in this object.
     */
    public void setAppPermissions(List<String> appPermissions) {
        this.appPermissions = appPermissions;
    }
}
