/*
 * Shows a text dialog through the container's message queue and closes it ten seconds later; setup
 * must run first to fill both static fields.
 */
package org.egret.launcher.egret_android_launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.FrameLayout;

public class AlertHelper {
    private static Context context = null;
    private static FrameLayout container = null;
    public static void setup(Context context, FrameLayout container) {
        AlertHelper.context = context;
        AlertHelper.container = container;
    }
    public static void showMessage(final String message) {

        // A one-element array lets both runnables share the dialog; the show is posted first and
        // the dismiss 10000 ms later on the same queue.
        final AlertDialog[] dialogs = new AlertDialog[1];

        container.post(new Runnable(){
            public void run() {
                dialogs[0] = new AlertDialog.Builder(context).create();
                dialogs[0].setMessage(message);
                dialogs[0].show();
            }
        });

        container.postDelayed(new Runnable(){
            public void run() {
                //关闭dialog
                dialogs[0].dismiss();
            }
        }, 10000);
    }
}
