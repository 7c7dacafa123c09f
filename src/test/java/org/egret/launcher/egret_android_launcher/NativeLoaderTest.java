/*
 * Runs NativeLoader.loadLibrary against CloudServer and a plain HttpServer, one case after another
 * in a shared cache. The cases are the hash check and install, unzipping, resuming a partial file,
 * dropping a bad one, a server without Range support, and reuse of the cached file. load skips
 * progress reports, keeps the first final result, and gives null after 10 seconds without one.
 */
package org.egret.launcher.egret_android_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.egret.launcher.cloud.CloudServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {
    private static String load(String url, String targetName) throws InterruptedException {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        NativeLoader.loadLibrary(url, targetName, new NativeCallback() {
            @Override
            public void onCallback(String result, int code) {
                if (!result.equals("progress")) {
                    results.add(result);
                }
            }
        }, false);
        return results.poll(10, TimeUnit.SECONDS);
    }

    // One test: NativeLoader keeps the paths of the first launcher in this JVM
    @Test
    public void loadLibraryDownloadsChecksInstallsCachesAndResumes() throws Exception {
        // Building the activity runs NativeLoader.init with this activity's cache directory, which
        // every later load depends on.
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        File files = activity.getFilesDir();
        File jar = new File("src/test/data/versionController.jar");
        byte[] jarBytes = Files.readAllBytes(jar.toPath());
        File zip = new File(activity.getCacheDir(), "native.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The ../outside.so entry checks that unpacking keeps entries inside the lib folder,
            // as asserted below.
            for (String name : new String[]{"libgame.so", "../outside.so"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        CloudServer cloud = new CloudServer("1.0.1", jar, zip);
        String jarUrl = cloud.getUrl() + cloud.jarPath;
        // The cached name is derived from the URL, and a partial download sits beside it with _tmp
        // appended.
        File cached = new File(activity.getCacheDir(), NativeLoader.fileNameFromUrl(jarUrl));
        File partial = new File(cached.getPath() + "_tmp");

        // a fresh download is hash-checked and installed: the jar copied, the zip unpacked in its folder
        assertEquals("success", load(jarUrl, "versionController.jar"));
        assertArrayEquals(jarBytes, Files.readAllBytes(new File(files, "versionController.jar").toPath()));
        assertEquals("success", load(cloud.getUrl() + cloud.nativePath, "libgame.so"));
        assertTrue(new File(files, "lib/libgame.so").exists());
        assertFalse(new File(files, "outside.so").exists());

        // a partial file resumes from where it ends; one that doesn't match ends in fail and is dropped
        cached.delete();
        // Leaving the jar's first 10 bytes should make the request ask for bytes=10-, which
        // CloudServer answers with 206 and the rest of the file.
        Files.write(partial.toPath(), Arrays.copyOf(jarBytes, 10));
        assertEquals("success", load(jarUrl, "versionController.jar"));
        assertTrue(cached.exists());
        cached.delete();
        // These five bytes are followed by the jar from byte 5 onward, so the joined file fails
        // the hash check.
        Files.write(partial.toPath(), "wrong".getBytes("UTF-8"));
        assertEquals("fail", load(jarUrl, "versionController.jar"));
        assertFalse(partial.exists());

        // a server that ignores the Range sends the whole file, which replaces the partial one
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Always answers 200 with the whole jar, whatever Range was asked for.
        whole.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, jarBytes.length);
            exchange.getResponseBody().write(jarBytes);
            exchange.close();
        });
        whole.start();
        Files.write(partial.toPath(), Arrays.copyOf(jarBytes, 10));
        assertEquals("success", load("http://127.0.0.1:" + whole.getAddress().getPort() + cloud.jarPath, "versionController.jar"));
        whole.stop(0);

        // a cached file is used without asking the server
        assertEquals("success", load(jarUrl, "versionController.jar"));
        // With the server stopped, success can only come from the cached file.
        cloud.stop();
        assertEquals("success", load(jarUrl, "versionController.jar"));
    }
}
