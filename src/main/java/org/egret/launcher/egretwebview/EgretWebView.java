/*
 * WebView that hosts the game page and connects it to native code. Setup configures storage,
 * JavaScript and the user agent, installs the chrome and page clients, and exposes a bridge object
 * named ExternalInterface. Through it, page calls reach interfaces registered in NativePlayerHost,
 * and messages and loading progress go back to the page as javascript: URLs. The launcher given to
 * loadGame is used to hide the loading view and show game progress. Progress reports wait for
 * pageReady, which the page client sets when the page finishes, and the destroyed flag stops
 * scripts already queued.
 */
package org.egret.launcher.egretwebview;

import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.json.JSONObject;
import org.egret.launcher.egret_android_launcher.NativeActivity;
import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.egret.launcher.egret_android_launcher.NativePlayerHost;
import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretWebView extends WebView {
    private Context context;
    private EgretWebViewClient webViewClient;
    private EgretChromeClient chromeClient;
    private NativeLauncher nativeLauncher;
    private JsBridge jsBridge;

    public EgretWebView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void destroy() {
        // Dereferences nativeLauncher, so loadGame must have run before destroy.
        nativeLauncher.hideLoadingView(0);
        // Read by progress runnables still queued on the UI thread.
        this.destroyed = true;
        super.destroy();
    }

    private boolean pageReady = false;
    private boolean destroyed = false;
    private class JsBridge {
        @JavascriptInterface
        public void call(String name, String data) {
            if (name == null)
                return;
            HashMap<String, INativePlayer.INativeInterface> interfaces = NativePlayerHost.getInterfaces();
            // Names that are not registered, or a missing registry, are ignored silently; null
            // data is passed on as an empty string.
            INativePlayer.INativeInterface externalInterface = interfaces == null ? null : interfaces.get(name);
            if (externalInterface != null) {
                externalInterface.callback(data == null ? "" : data);
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        this.chromeClient = new EgretChromeClient();
        this.webViewClient = new EgretWebViewClient(context, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);
        WebSettings settings = this.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        String userAgent = settings.getUserAgentString();
        // The appended marker lets page scripts detect that they run inside this view.
        settings.setUserAgentString(userAgent + ";EgretWebView");
        this.setWebChromeClient(chromeClient);
        this.setWebViewClient(webViewClient);
        this.jsBridge = new JsBridge();
        // Page scripts reach the bridge as ExternalInterface.call(name, data).
        this.addJavascriptInterface(jsBridge, "ExternalInterface");
        this.destroyed = false;
    }

    public void setInRuntimeMode(boolean runtimeMode) {
        this.webViewClient.setRuntimeMode(runtimeMode);
    }

    public void loadGame(String url, NativeLauncher launcher) {
        this.loadUrl(url);
        this.nativeLauncher = launcher;
    }

    public NativeLauncher getNativeLauncher() {
        return this.nativeLauncher;
    }

    public void notifyGameLoaded() {
        // The context must be a NativeActivity, or this cast throws.
        NativeActivity activity = (NativeActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EgretWebView.this.nativeLauncher.setLoadingProgress("loadingGame", 100);
            }
        });
    }

    /**
     * Called by EgretWebViewClient once the page finishes; it also unlocks reportLoadingProgress.
     */
    public void onPageReady() {
        this.pageReady = true;
        this.nativeLauncher.hideLoadingView(500);
    }

    public void reportLoadingProgress(String type, int progress) {
        if (!pageReady) {
            return;
        }
        // For type "loadingGame" and progress 40 this builds
        // javascript:window.egretMiniAppLoadingProgress&&window.egretMiniAppLoadingProgress("loadingGame",40),
        // so a page without the function ignores it.
        final String url = "javascript:window.egretMiniAppLoadingProgress&&window.egretMiniAppLoadingProgress(" + "\""+type+"\"" + "," + progress + ")";
        NativeActivity activity = (NativeActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may be destroyed between posting and running this script.
                if (destroyed)
                    return;
                EgretWebView.this.loadUrl(url);
            }
        });
    }

    public void callJavaScript(String interfaceName, String message) {
        String js = "javascript:";
        // A JSON string literal; "%" is escaped because a javascript: URL is percent-decoded
        String quoted = JSONObject.quote(message).replace("%", "%25");
        // Prefers egret.ExternalInterface.invokeCallback when an egret global exists; otherwise
        // calls a window function named after the interface.
        String script = "var egret = egret;if (egret) {egret.ExternalInterface.invokeCallback('" + interfaceName + "'," + quoted + ");} else {window." + interfaceName + "(" + quoted + ")" + ";}";
        js += script;

        // loadUrl must run on the UI thread, so callers on other threads post the script instead.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            this.loadUrl(js);
        } else {
            final String f_js = js;
            this.post(new Runnable() {
                @Override
                public void run() {
                    EgretWebView.this.loadUrl(f_js);
                }
            });
        }
    }
}
