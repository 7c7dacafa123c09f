/*
 * Builds an empty FrameLayout as the content view and hands it to a NativeLauncher. It then picks
 * the mode from the launch Intent's string extras, reading each missing one as an empty string: a
 * non-empty jarUrl starts the runtime with launchUrl, token, jarUrl and soUrl, and otherwise
 * launchUrl loads as a web game. Pause, resume and destroy are forwarded to the same launcher.
 */
package org.egret.launcher.egret_android_launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The start: hosts the game that the launch Intent names, in the runtime when it gives a jarUrl,
 * else in a web view.
 */
public class NativeActivity extends Activity {
    protected NativeLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        launcher = new NativeLauncher(this);
        // Must come before either load call, since both of them add to or use the root and the
        // loading view set up here.
        launcher.initViews(root);

        Intent intent = getIntent();
        String launchUrl = extra(intent, "launchUrl");
        String jarUrl = extra(intent, "jarUrl");
        if (jarUrl.length() > 0) {
            launcher.loadRuntime(launchUrl, extra(intent, "token"), jarUrl, extra(intent, "soUrl"));
        } else {
            launcher.loadWebGame(launchUrl);
        }
    }

    //缺省的参数为空字符串
    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value;
    }

    @Override
    protected void onPause() {
        super.onPause();
        launcher.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        launcher.resume();
    }

    @Override
    protected void onDestroy() {
        launcher.exit();
        super.onDestroy();
    }
}
