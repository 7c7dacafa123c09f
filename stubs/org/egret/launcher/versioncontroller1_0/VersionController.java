/*
 * Stand-in for the built-in statistics controller, which reports to the maker's servers that
 * can't be had here: each call only writes what it was given to the log.
 */
package org.egret.launcher.versioncontroller1_0;

import android.content.Context;
import android.util.Log;

public class VersionController {
    private static final String TAG = "VersionController1_0";

    public static void sendData(String key, String data, Context context) {
        Log.d(TAG, "sendData " + key + " " + data);
    }

    public static void pauseApp() {
        Log.d(TAG, "pauseApp");
    }

    public static void resumeApp() {
        Log.d(TAG, "resumeApp");
    }

    public static void onExternalInterfaceCalled(String name) {
        Log.d(TAG, "onExternalInterfaceCalled " + name);
    }

    public static void setExternalInterfaceNames(String names) {
        Log.d(TAG, "setExternalInterfaceNames " + names);
    }
}
