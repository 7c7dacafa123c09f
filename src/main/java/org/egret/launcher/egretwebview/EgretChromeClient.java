/*
 * Chrome client for the game WebView whose JavaScript alert handler defers unchanged to the
 * default WebChromeClient behaviour.
 */
package org.egret.launcher.egretwebview;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class EgretChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }
}
