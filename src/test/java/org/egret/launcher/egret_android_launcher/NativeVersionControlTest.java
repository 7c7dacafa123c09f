package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.egret.launcher.cloud.CloudServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeVersionControlTest {
    // One test, in this order: which controller is in use is static state
    @Test
    public void cloudDecidesBetweenBuiltinAndDownloadedController() throws Exception {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        File files = activity.getFilesDir();
        File versionFile = new File(files, "versionFile");

        // the cloud naming the built-in version, or answering with an error: the built-in controller
        CloudServer cloud = new CloudServer("1.0.0", new File("src/test/data/versionController.jar"),
                new File("src/test/data/versionController.zip"));
        // egret.cloud.url gives NativeVersionControl the address of the cloud.
        System.setProperty("egret.cloud.url", cloud.getUrl());
        new NativeVersionControl("k1", "same version", activity);
        // The tag VersionController1_0 marks the built-in controller.
        assertTrue(Logged.await("VersionController1_0", "sendData k1 same version"));
        // Requests under "/missing" get no handler, so the cloud answers with an error.
        System.setProperty("egret.cloud.url", cloud.getUrl() + "/missing");
        new NativeVersionControl("k2", "cloud error", activity);
        assertTrue(Logged.await("VersionController1_0", "sendData k2 cloud error"));
        cloud.stop();

        // after an earlier update, names set before the cloud answers wait for the downloaded controller,
        // and an answer that isn't JSON still sends the data
        Files.write(versionFile.toPath(), "1.0.1".getBytes("UTF-8"));
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            // The names are set inside the handler, before any answer is sent, so they arrive
            // while the controller is still pending.
            NativeVersionControl.setExternalInterfaceNames("|toApp");
            // 8 is the byte length of "not json".
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes("UTF-8"));
            exchange.close();
        });
        notJson.start();
        System.setProperty("egret.cloud.url", "http://127.0.0.1:" + notJson.getAddress().getPort());
        new NativeVersionControl("k3", "pending names", activity);
        assertTrue(Logged.await("VersionController1_0_1", "sendData k3 pending names"));
        assertTrue(Logged.await("VersionController1_0_1", "setExternalInterfaceNames |toApp"));
        notJson.stop(0);

        // another version: both files downloaded and installed, the version written, the new controller used
        cloud = new CloudServer("1.0.2", new File("src/test/data/versionController.jar"),
                new File("src/test/data/versionController.zip"));
        System.setProperty("egret.cloud.url", cloud.getUrl());
        new NativeVersionControl("k4", "new version", activity);
        // The downloaded jar is the same test jar as before, so the tag stays
        // VersionController1_0_1 even for version 1.0.2.
        assertTrue(Logged.await("VersionController1_0_1", "sendData k4 new version"));
        assertTrue(new File(files, "versionController.jar").exists());
        assertTrue(new File(files, "lib/libversioncontroller.so").exists());
        // The version file may be written after the log line, so this polls for up to 5 seconds.
        for (int i = 0; i < 50 && !new String(Files.readAllBytes(versionFile.toPath()), "UTF-8").equals("1.0.2"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1.0.2", new String(Files.readAllBytes(versionFile.toPath()), "UTF-8"));
        cloud.stop();

        // a download that doesn't match its hash: the built-in controller takes over
        File changed = new File(activity.getCacheDir(), "changed.jar");
        Files.write(changed.toPath(), "before".getBytes("UTF-8"));
        // The hash is taken while the file holds "before", so the "after" bytes served next do not
        // match the name.
        cloud = new CloudServer("1.0.3", changed, new File("src/test/data/versionController.zip"));
        Files.write(changed.toPath(), "after".getBytes("UTF-8"));
        System.setProperty("egret.cloud.url", cloud.getUrl());
        new NativeVersionControl("k5", "failed download", activity);
        assertTrue(Logged.await("VersionController1_0", "sendData k5 failed download"));
        cloud.stop();
    }
}
