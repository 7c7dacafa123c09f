/*
 * Checks the callback codes of NativeHttpRequest.post against CloudServer and against a closed
 * port. The version query is expected to give 0 with the body, a 404 to give 1 with the body, and
 * a refused connection to give 2 with an empty result. post waits at most 10 seconds and gives
 * null if no callback came.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.egret.launcher.cloud.CloudServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHttpRequestTest {
    private static String post(String url) throws InterruptedException {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        NativeHttpRequest.post(url, "", new NativeCallback() {
            @Override
            public void onCallback(String result, int code) {
                results.add(code + " " + result);
            }
        });
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postReportsStatusWithBody() throws Exception {
        CloudServer cloud = new CloudServer("1.0.1", new File("src/test/data/versionController.jar"),
                new File("src/test/data/versionController.zip"));
        String latest = post(cloud.getUrl() + "/microclient/api/public/pubLatestRtDataVer");
        // latest is passed as the message, so a failure shows the actual answer.
        assertTrue(latest, latest.startsWith("0 {\"ret\":1,"));
        assertEquals("1 not found", post(cloud.getUrl() + "/files/unknown.jar"));
        cloud.stop();

        int closedPort;
        // A free port is bound and released at once, so a connection to it is expected to be
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("2 ", post("http://127.0.0.1:" + closedPort + "/"));
    }
}
