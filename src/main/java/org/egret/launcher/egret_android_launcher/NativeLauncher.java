/*
 * Holds the runtime options as public fields, which have to be set before the load call that reads
 * them. initViews must run first: it stores the root, sets up AlertHelper and NativeLoader with
 * the cache directory, and lays a full-size Loading text over the root. loadRuntime fills
 * playerHost only once both libraries report success, while loadWebGame fills webView at once.
 * Messages and life-cycle calls then go to whichever of them is set.
 */
package org.egret.launcher.egret_android_launcher;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import org.egret.launcher.egretwebview.EgretWebView;
import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * Sets up the helpers and starts the game, in the runtime (NativePlayerHost) or in an
 * EgretWebView, and passes messages and life-cycle calls on to whichever hosts it.
 */
public class NativeLauncher {
    public static final String TAG = "NativeLauncher";

    //运行时参数，见 NativePlayerHost
    public int clearCache = 0;
    public boolean showFps = false;
    public String frameworkVersion = "1.0.0";
    public int logLevel = 2;
    public String nativeRender = "1";
    public String gameVersion = null;
    public long fpsLogTime = 30;
    //游戏在 assets 中的目录，不在 assets 中时为 null
    public String gameAssetPath = null;

    private final NativeActivity activity;
    private FrameLayout root;
    private TextView loadingView;
    private String launchUrl = "";
    /**
     * Stays null until both the jar and the so have reported success, so pause, resume, exit and
     * callExternalInterface skip it while loading.
     */
    private NativePlayerHost playerHost;
    private NativeVersionControl versionControl;
    /**
     * Set only in web mode; when set, callExternalInterface prefers it over playerHost, and
     * loading progress is also reported to it.
     */
    private EgretWebView webView;

    public NativeLauncher(NativeActivity activity) {
        this.activity = activity;
    }

    public void initViews(FrameLayout root) {
        this.root = root;
        AlertHelper.setup(activity, root);
        NativeLoader.init(activity, activity.getCacheDir().getAbsolutePath() + File.separator, this);
        loadingView = new TextView(activity);
        loadingView.setBackgroundColor(Color.rgb(30, 60, 110));
        loadingView.setTextColor(Color.WHITE);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setText("Loading");
        root.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    //运行时模式：先加载 jar 与 so，两者都成功后启动 Player
    public void loadRuntime(final String launchUrl, String token, String jarUrl, String soUrl) {
        this.launchUrl = launchUrl;
        // Created before the libraries load, so pause and resume reach it even while the runtime
        // is still downloading.
        versionControl = new NativeVersionControl(token, launchUrl, activity);
        NativeLoader.setLibInfo(frameworkVersion, NativeLoader.getAbi());
        NativeCallback callback = new NativeCallback() {
            // Counts success reports; onCallback is synchronized so that the count stays right if
            // the two loads report from different threads.
            private int loaded = 0;

            @Override
            public synchronized void onCallback(String result, int code) {
                if (result.equals("progress")) {
                    setLoadingProgress("loadingRuntime", code);
                } else if (result.equals("success")) {
                    loaded++;
                    // The two loadLibrary calls below share this callback, so a jar success makes
                    // loaded 1 and the so's success makes it 2. A fail only shows an alert and
                    // leaves the loading view up.
                    if (loaded == 2) {
                        playerHost = new NativePlayerHost(activity, launchUrl, clearCache, root, showFps, frameworkVersion,
                                logLevel, nativeRender, gameVersion, fpsLogTime);
                        hideLoadingView(0);
                    }
                } else if (result.equals("fail")) {
                    AlertHelper.showMessage("Failed to load the game runtime");
                }
            }
        };
        NativeLoader.loadLibrary(jarUrl, "egret-dex.jar", callback, true);
        NativeLoader.loadLibrary(soUrl, "libegret.so", callback, true);
    }

    //网页模式
    public void loadWebGame(String launchUrl) {
        this.launchUrl = launchUrl;
        webView = new EgretWebView(activity);
        // Index 0 puts the web view under the loading view, which stays on top until
        // hideLoadingView removes it.
        root.addView(webView, 0);
        // gameAssetPath is read here once, so it must be set before this call for the mode to
        // follow it.
        webView.setInRuntimeMode(gameAssetPath == null);
        webView.loadGame(launchUrl, this);
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public String getGameAssetPath() {
        return gameAssetPath;
    }

    /**
     * The text is set through runOnUiThread because loader callbacks may call this off the UI
     * thread; for example, ("loadingRuntime", 40) shows "loadingRuntime 40%". The web view report
     * runs on the calling thread.
     */
    public void setLoadingProgress(final String type, final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setText(type + " " + progress + "%");
            }
        });
        if (webView != null) {
            webView.reportLoadingProgress(type, progress);
        }
    }

    public void hideLoadingView(int delayMs) {
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                root.removeView(loadingView);
            }
        }, delayMs);
    }

    /**
     * The registry is static on NativePlayerHost, so names can be registered before any host
     * exists.
     */
    public void setExternalInterface(String name, INativePlayer.INativeInterface _interface) {
        NativePlayerHost.registerInterface(name, _interface);
    }

    /**
     * The web view is tried first, then the player host; with neither set, the message is dropped.
     */
    public void callExternalInterface(String name, String message) {
        if (webView != null) {
            webView.callJavaScript(name, message);
        } else if (playerHost != null) {
            playerHost.callInterface(name, message);
        }
    }

    public void pause() {
        if (playerHost != null) {
            playerHost.pause();
        }
        if (versionControl != null) {
            versionControl.pause();
        }
    }

    public void resume() {
        if (playerHost != null) {
            playerHost.resume();
        }
        if (versionControl != null) {
            versionControl.resume();
        }
    }

    public void exit() {
        if (playerHost != null) {
            playerHost.setExiting(true);
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
