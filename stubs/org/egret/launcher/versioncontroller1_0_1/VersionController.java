/*
 * Stand-in for the newer statistics controller that NativeVersionControl downloads from the maker's
 * cloud and loads from its jar. It reports to the maker's servers, which can't be had here: each
 * call only writes what it was given to the log, under its own tag.
 */
package org.egret.launcher.versioncontroller1_0_1;

import android.content.Context;
import android.util.Log;

public class VersionController {
    private static final String TAG = "VersionController1_0_1";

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
