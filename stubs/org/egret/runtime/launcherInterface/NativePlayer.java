/*
 * Stand-in for the game runtime, the engine that NativePlayerHost loads from the downloaded
 * egret-dex.jar and drives by reflection; the engine itself can't be had here. It keeps the options
 * and interfaces it is given, shows a placeholder naming its Entry, and logs each call.
 */
package org.egret.runtime.launcherInterface;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

public class NativePlayer implements INativePlayer {
    private static final String TAG = "NativePlayer";
    private static NativePlayer current = null;
    private HashMap<String, String> options = null;
    private final HashMap<String, INativeInterface> interfaces = new HashMap<>();
    private FrameLayout frameLayout = null;

    public static NativePlayer getCurrent() {
        return current;
    }

    public HashMap<String, String> getOptions() {
        return options;
    }

    public INativeInterface getRuntimeInterface(String name) {
        return interfaces.get(name);
    }

    public void initAndSetCurrent(Context context, HashMap<String, String> options) {
        Log.d(TAG, "initAndSetCurrent " + options);
        this.options = options;
        current = this;
        frameLayout = new FrameLayout(context);
        TextView view = new TextView(context);
        view.setBackgroundColor(Color.rgb(20, 90, 40));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Runtime: " + options.get("Entry"));
        frameLayout.addView(view);
    }

    public void cleanGameCache() {
        Log.d(TAG, "cleanGameCache");
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void setRuntimeInterface(String name, INativeInterface _interface) {
        Log.d(TAG, "setRuntimeInterface " + name);
        interfaces.put(name, _interface);
    }

    public void callEgretInterface(String name, String message) {
        Log.d(TAG, "callEgretInterface " + name + " " + message);
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void setGameExiting(boolean exiting) {
        Log.d(TAG, "setGameExiting " + exiting);
    }
}
