/*
 * Handles navigation and resource loading for EgretWebView. Links that do not start with http go
 * to the system as ACTION_VIEW intents. Outside runtime mode, requests under the launch URL's
 * directory are answered from the app's assets. A finished page notifies the view, and in runtime
 * mode an error in the main frame shows an alert. runtimeMode starts as true and changes through
 * EgretWebView.setInRuntimeMode.
 */
package org.egret.launcher.egretwebview;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;

import org.egret.launcher.egret_android_launcher.AlertHelper;
import org.egret.launcher.egret_android_launcher.NativeLauncher;

public class EgretWebViewClient extends WebViewClient {
    private Context context;
    private EgretWebView webView;
    /**
     * Starts as true, so assets are served only after it is set to false.
     */
    private boolean runtimeMode = true;

    public EgretWebViewClient(Context context, EgretWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void setRuntimeMode(boolean runtimeMode) {
        this.runtimeMode = runtimeMode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true consumes the link; a link no app can handle is printed and still
        // consumed, and http and https links load in the view.
        if (!url.startsWith("http")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                this.context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Strips the query and keeps everything up to the last slash: "a/b/index.html?v=2" gives
     * "a/b/". Returns an empty string when no launcher is set.
     */
    private String getGameBaseUrl() {
        String gameBaseUrl = "";
        NativeLauncher launcher = this.webView.getNativeLauncher();
        if (launcher != null) {
            String launchUrl = launcher.getLaunchUrl();
            if (launchUrl.contains("?")) {
                launchUrl = launchUrl.substring(0, launchUrl.indexOf("?"));
            }
            gameBaseUrl = launchUrl.substring(0, launchUrl.lastIndexOf("/") + 1);
        }
        return gameBaseUrl;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        // Outside runtime mode, game resources are served from the app's assets
        if (!runtimeMode) {
            NativeLauncher launcher = this.webView.getNativeLauncher();
            if (launcher != null) {
                AssetManager assetManager = context.getAssets();
                String launchPath = launcher.getLaunchUrl();
                String gameBaseUrl = getGameBaseUrl();
                // The launch page itself is never intercepted and loads normally.
                if (!url.equals(launchPath) && url.startsWith(gameBaseUrl)) {
                    // The query and fragment, such as a version parameter, are no part of the asset name
                    String localUrl = url.substring(gameBaseUrl.length()).split("[?#]")[0];
                    InputStream stream = null;
                    try {
                        String installedPath = launcher.getGameAssetPath();
                        if (installedPath != null) {
                            stream = assetManager.open(installedPath + File.separator + localUrl);
                        } else {
                            // With no installed path the bundled game folder serves the game
                            stream = assetManager.open("game" + File.separator + localUrl);
                        }
                    } catch (Exception e) {
                        // A missing asset under the installed path is retried in the bundled game
                        // folder; if both fail the stream stays null.
                        try {
                            stream = assetManager.open("game" + File.separator + localUrl);
                        } catch (Exception e1) {}
                    } finally {
                        try {
                            if (stream != null) {
                                // The type is looked up from the lowercased extension; an unknown
                                // extension gives a null MIME type.
                                String extension = MimeTypeMap.getFileExtensionFromUrl(localUrl.toLowerCase());
                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                response = new WebResourceResponse(mimeType, "UTF-8", stream);
                            }
                        } catch (Exception e2) {}
                    }
                }
            }
        }
        // Null lets the WebView fetch the resource itself.
        return response;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A Handler with no arguments uses the current thread's looper, so onPageReady runs after
        // this callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ((EgretWebView) view).onPageReady();
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors for subresources, or outside runtime mode, are ignored.
        if (this.runtimeMode && request.isForMainFrame())
            AlertHelper.showMessage("Startup url is not set or non-existent");
    }
}
