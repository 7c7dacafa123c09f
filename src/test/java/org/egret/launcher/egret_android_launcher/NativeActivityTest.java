/*
 * Starts NativeActivity through Robolectric with chosen Intent extras and checks the view tree,
 * the runtime player, the web view and message passing in both modes. start idles the main looper
 * so that work already posted has run; startRuntime adds token, jarUrl and soUrl so that the
 * runtime path is taken. Messages sent to the app land in received through receiver().
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.egret.launcher.egretwebview.EgretWebView;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.egret.runtime.launcherInterface.NativePlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    private static final String GAME = "http://game.test/g1/index.html?v=1";
    private final List<String> received = new ArrayList<>();

    /**
     * Extras alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
     * extras[i + 1].
     */
    private NativeActivity start(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private NativeActivity startRuntime(String launchUrl) {
        return start("launchUrl", launchUrl, "token", "t1", "jarUrl", "http://runtime.test/egret.jar", "soUrl", "http://runtime.test/egret.zip");
    }

    /**
     * NativeActivity sets a single FrameLayout as its content view, so it is the only child of
     * android.R.id.content.
     */
    private static FrameLayout root(NativeActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(0);
    }

    private INativePlayer.INativeInterface receiver() {
        return new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                received.add(message);
            }
        };
    }

    @Test
    public void startShowsLoadingView() {
        FrameLayout root = root(start("launchUrl", GAME));
        // The last child is drawn on top, and in web mode the loading view is added before the web
        // view goes in at index 0.
        View top = root.getChildAt(root.getChildCount() - 1);
        assertEquals("Loading", ((TextView) top).getText().toString());
    }

    @Test
    public void nativeGameRunsInRuntimeFromAssets() {
        NativeActivity activity = startRuntime(GAME);
        NativePlayer player = NativePlayer.getCurrent();
        // The expected SearchPath is the entry cut after its last folder slash, which drops
        // index.html and the ?v=1 query.
        assertEquals(GAME, player.getOptions().get("Entry"));
        assertEquals("http://game.test/g1/", player.getOptions().get("SearchPath"));
        FrameLayout root = root(activity);
        // Only the player's layout is left, which shows that the loading view was removed once the
        // host was built.
        assertEquals(1, root.getChildCount());
        assertEquals(player.getFrameLayout(), root.getChildAt(0));
    }

    @Test
    public void webGameServesAssetsAndHidesLoadingWhenReady() throws Exception {
        NativeActivity activity = start("launchUrl", GAME);
        FrameLayout root = root(activity);
        EgretWebView webView = (EgretWebView) root.getChildAt(0);
        assertEquals(GAME, shadowOf(webView).getLastLoadedUrl());

        // With an asset folder set and runtime mode off, the request is expected to be answered
        // with the game's main.js, despite the ?v=2 query.
        activity.launcher.gameAssetPath = "game";
        webView.setInRuntimeMode(false);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(webView, "http://game.test/g1/main.js?v=2");
        assertEquals("console.log(\"game started\");\n", new String(response.getData().readAllBytes(), "UTF-8"));
        // with no installed path, the bundled game folder
        activity.launcher.gameAssetPath = null;
        assertNotNull(client.shouldInterceptRequest(webView, "http://game.test/g1/main.js"));

        // onPageFinished is called by hand, and 500 ms of looper time then runs the delayed
        // removal, leaving only the web view.
        client.onPageFinished(webView, GAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void messagesPassThroughRuntime() {
        // Registered before the activity starts, which works because the registry is static on
        // NativePlayerHost.
        NativePlayerHost.registerInterface("gameToApp", receiver());
        NativeActivity activity = startRuntime(GAME);
        NativePlayer player = NativePlayer.getCurrent();

        player.getRuntimeInterface("gameToApp").callback("from game");
        assertEquals("from game", received.get(0));
        // The version controller is expected to log each call reported under the @interfaceCounter
        // name.
        player.getRuntimeInterface("@interfaceCounter").callback("gameToApp");
        assertTrue(Logged.has("VersionController1_0", "onExternalInterfaceCalled gameToApp"));

        activity.launcher.callExternalInterface("appToGame", "from app");
        // With no web view, the message goes to the player host, which is expected to log it under
        // the NativePlayer tag.
        assertTrue(Logged.has("NativePlayer", "callEgretInterface appToGame from app"));
    }

    @Test
    public void messagesPassThroughPage() throws Exception {
        NativeActivity activity = start("launchUrl", GAME);
        activity.launcher.setExternalInterface("pageToApp", receiver());
        EgretWebView webView = (EgretWebView) root(activity).getChildAt(0);

        // setAccessible lets invoke reach call even if the bridge's class isn't public.
        Object bridge = shadowOf(webView).getJavascriptInterface("ExternalInterface");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, "pageToApp", "from page");
        assertEquals("from page", received.get(0));

        activity.launcher.callExternalInterface("appToPage", "from app's");
        // The message is expected as a double-quoted literal, so its apostrophe can't end the
        // single-quoted name.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("invokeCallback('appToPage',\"from app's\")"));
    }

    @Test
    public void emptyLaunchUrlAlerts() {
        // An empty launchUrl with a jarUrl still takes the runtime path, and it is expected to
        // raise an alert.
        startRuntime("");
        assertEquals("Game url is not set or non-existent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
