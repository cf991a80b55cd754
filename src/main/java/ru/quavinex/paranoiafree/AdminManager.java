/*
 * Declares a single private DevicePolicyManager field and no methods.
 */
package ru.quavinex.paranoiafree;

import android.app.admin.DevicePolicyManager;

public class AdminManager {

    private DevicePolicyManager dm;

}
