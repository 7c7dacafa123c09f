package org.egret.launcher.egret_android_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.egret.launcher.cloud.CloudServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start from the command line (see README), not part of the test run: NativeActivity with the
 * launch extras given as -DlaunchUrl, -Dtoken, -DjarUrl and -DsoUrl, run until the game is up or
 * has failed (20 seconds at most); then what the screen holds and the log lines. With
 * -Dcloud.version the cloud stand-in serves that version of the statistics controller.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNativeActivity {
    @Test
    public void start() throws Exception {
        CloudServer cloud = null;
        // Without cloud.version, egret.cloud.url is left as it is.
        if (System.getProperty("cloud.version") != null) {
            cloud = new CloudServer(System.getProperty("cloud.version"), new File("src/test/data/versionController.jar"),
                    new File("src/test/data/versionController.zip"));
            System.setProperty("egret.cloud.url", cloud.getUrl());
        }
        Intent intent = new Intent();
        for (String name : new String[]{"launchUrl", "token", "jarUrl", "soUrl"}) {
            // A property not given leaves its extra out, and NativeActivity reads it as "".
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The loading view is the top child at start; it is kept so its removal shows as a null
        // parent.
        View loadingView = root.getChildAt(root.getChildCount() - 1);
        if (root.getChildAt(0) instanceof WebView) {
            // Robolectric's WebView loads nothing: it is told that the page has finished, as a browser would
            WebView webView = (WebView) root.getChildAt(0);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        }
        File versionFile = new File(activity.getFilesDir(), "versionFile");
        long end = System.currentTimeMillis() + 20000;
        // The wait ends after 20 seconds, on an alert, or once the loading view is gone and, with
        // a cloud, the version file exists.
        while (System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == null
                && (loadingView.getParent() != null || (cloud != null && !versionFile.exists()))) {
            Thread.sleep(100);
            // Idling for 100 ms runs delayed posts such as the removal of the loading view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("== screen");
        print(root, "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("alert: " + shadowOf(dialog).getMessage());
        }
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    /**
     * The tree is printed depth first, indented two spaces per level.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            // Robolectric's WebView loads nothing, so the URL it was last told to load is printed.
            line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
