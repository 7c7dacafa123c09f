/*
 * Chooses which version controller receives launch data: a built-in class, or a class loaded from
 * a downloaded dex jar plus a native library. The constructor reads any stored version and asks a
 * cloud endpoint for the latest one. When the versions differ it downloads both files, and once
 * both report success it forwards the data and stores the new version. Every other method sends
 * its call either straight to the built-in class or, by reflection, to the loaded class. The
 * controller choice, the loaded class and the queued interface names are static, so all instances
 * and the static methods share them, and a failed download switches everything back to the
 * built-in controller.
 */
package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.egret.launcher.versioncontroller1_0.VersionController;

public class NativeVersionControl {

    /**
     * Replaced by the contents of versionFile when that file exists, then compared with the
     * server's f_version to decide whether to download.
     */
    String currentVersion = "1.0.0";
    /**
     * Set to false when a stored version exists or a download starts, and back to true by
     * fallBackToBuiltinController.
     */
    static boolean useBuiltinController = true;
    Context context;

    /**
     * Stays null until sendData loads the jar; until then the reflective methods return early, or
     * queue the names.
     */
    private static Class<?> dynamicController = null;

    /**
     * Each download callback sets only its own flag, so whichever finishes second sees both true
     * and forwards the data.
     */
    boolean jarReady = false, soReady = false;
    String jarUrl = null, soUrl = null;
    String jarHash = null, soHash = null;

    /**
     * Set only when pauseApp succeeds on the loaded class, and cleared by a successful resumeApp.
     */
    private boolean paused = false;
    /**
     * Names that arrived before the loaded class existed; sendData and the fallback replay them
     * once a controller is in place.
     */
    private static String pendingInterfaceNames = null;

    /**
     * The request is asynchronous, so the data is forwarded later from the callback. An empty or
     * failed response, ret other than 1, an unchanged version or any parsing exception all forward
     * it to the controller already chosen.
     */
    public NativeVersionControl(final String key, final String data, Context context) {

        this.context = context;

        // Written only after both files have downloaded, so its presence marks a version that was
        // fully fetched before.
        final String versionPath = context.getFilesDir().getAbsolutePath() + "/versionFile";
        // A stored version file means a downloaded controller is used instead of the built-in one
        if (new File(versionPath).exists()) {
            currentVersion = readFile(versionPath);
            useBuiltinController = false;
        }
        // The base comes from the system property egret.cloud.url, with a default, and is reused
        // below to complete relative download paths.
        String requestUrl = System.getProperty("egret.cloud.url", "https://cloud.egret.com") + "/microclient/api/public/pubLatestRtDataVer";
        final String parameter = "";
        NativeHttpRequest.post(requestUrl, parameter, new NativeCallback() {
            @Override
            public void onCallback(String result, int code) {

                // A positive code counts as failure even when a body is present.
                if (result.length() == 0 || code > 0) {
                    sendData(key, data);
                    return;
                }
                if (result.length() > 0) {
                    // Maps the device ABI to the key in the response field name: armeabi-v7a reads
                    // f_v7a_path, armeabi reads f_armeabi_path, and any other ABI keeps its
                    // reported name.
                    String abi = NativeLoader.getAbi();
                    switch (abi) {
                        case "armeabi":
                            abi = "armeabi";
                            break;
                        case "armeabi-v7a":
                            abi = "v7a";
                            break;
                        case "x86":
                            abi = "x86";
                            break;
                        default:
                    }
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.getInt("ret") != 1) {
                            sendData(key, data);
                            return;
                        } else {
                            JSONObject msg = (JSONObject) response.get("msg");
                            jarUrl = msg.getString("f_jar_path");
                            soUrl = msg.getString("f_" + abi + "_path");
                            jarHash = NativeLoader.fileNameFromUrl(jarUrl);
                            soHash = NativeLoader.fileNameFromUrl(soUrl);
                            final String version = msg.getString("f_version");

                            // For example, a stored "1.0.0" and a server "1.0.1" start both
                            // downloads; equal versions skip them.
                            if (!version.equals(currentVersion)) {
                                // A relative path such as "/rt/vc.jar" gets the cloud base put in
                                // front of it.
                                if (!jarUrl.startsWith("http")) {
                                    jarUrl = System.getProperty("egret.cloud.url", "https://cloud.egret.com") + jarUrl;
                                }
                                if (!soUrl.startsWith("http")) {
                                    soUrl = System.getProperty("egret.cloud.url", "https://cloud.egret.com") + soUrl;
                                }

                                // Cleared before the downloads so that a failure callback gets
                                // past the guard in fallBackToBuiltinController.
                                useBuiltinController = false;

                                // Both the jar and the native library must be downloaded before use
                                NativeLoader.loadLibrary(jarUrl, "versionController.jar", new NativeCallback() {
                                    @Override
                                    public void onCallback(String result, int code) {
                                        if (result.equals("success")) {
                                            jarReady = true;
                                            Log.d("version controller", "jar");
                                            if (jarReady && soReady) {
                                                sendData(key, data);
                                                // The version is stored only after the data has gone
                                                // out, so an interrupted download leaves the old
                                                // versionFile as it was.
                                                writeFile(versionPath, version);
                                            }
                                        } else if (result.equals("fail")) {
                                            // If both downloads fail, the second fallback call
                                            // returns at its guard, so the data is sent once.
                                            fallBackToBuiltinController(key, data);
                                        }
                                    }
                                }, false);

                                NativeLoader.loadLibrary(soUrl, "libversioncontroller.so", new NativeCallback() {
                                    @Override
                                    public void onCallback(String result, int code) {
                                        if (result.equals("success")) {
                                            soReady = true;
                                            Log.d("version controller", "so");
                                            if (jarReady && soReady) {
                                                sendData(key, data);
                                                writeFile(versionPath, version);
                                            }
                                        } else if (result.equals("fail")) {
                                            fallBackToBuiltinController(key, data);
                                        }
                                    }
                                }, false);
                            } else {
                                sendData(key, data);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendData(key, data);
                    }
                }
            }
        });
    }

    /**
     * Loads the jar again on every call on the dynamic path. A missing class falls back to the
     * built-in controller, while a reflection exception is only printed and is not retried.
     */
    final void sendData(String key, String data) {
        if (useBuiltinController) {
            VersionController.sendData(key, data, context);
        } else {
            dynamicController = loadVersionController("versionController.jar");
            if (dynamicController == null) {
                fallBackToBuiltinController(key, data);
                return;
            }
            try {
                // Looked up as a public static method and invoked with a null receiver.
                Method sendData = dynamicController.getMethod("sendData", String.class, String.class, Context.class);
                sendData.invoke(null, key, data, context);
                // dynamicController is now set, so the replayed names go to the loaded class
                // instead of being queued again.
                if (pendingInterfaceNames != null) {
                    setExternalInterfaceNames(pendingInterfaceNames);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // When the downloaded controller can't be had, the built-in one takes over, with the names kept for it
    private synchronized void fallBackToBuiltinController(String key, String data) {
        // Guard against running twice when both the jar and the library download fail.
        if (useBuiltinController) {
            return;
        }
        useBuiltinController = true;
        // useBuiltinController is now true, so this call takes the built-in branch.
        sendData(key, data);
        if (pendingInterfaceNames != null) {
            setExternalInterfaceNames(pendingInterfaceNames);
        }
    }

    /**
     * On the dynamic path the call does nothing until sendData has loaded the class.
     */
    public void pause() {
        if (useBuiltinController) {
            VersionController.pauseApp();
        } else {
            if (dynamicController == null)
                return;
            try {
                Method invoke = dynamicController.getMethod("pauseApp");
                invoke.invoke(null);
                paused = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resume() {
        if (useBuiltinController) {
            VersionController.resumeApp();
        } else {
            if (dynamicController == null && !paused)
                return;
            try {
                // Calls the static resumeApp on the loaded class and clears paused on success.
                Method invoke = dynamicController.getMethod("resumeApp");
                invoke.invoke(null);
                paused = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the interface names, calls made before the class is loaded are dropped, not queued.
     */
    public static void callExternalInterface(String name) {
        if (useBuiltinController) {
            VersionController.onExternalInterfaceCalled(name);
        } else {
            if (dynamicController == null)
                return;
            try {
                Method invoke = dynamicController.getMethod("onExternalInterfaceCalled", String.class);
                invoke.invoke(null, name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setExternalInterfaceNames(String names) {
        if (useBuiltinController) {
            VersionController.setExternalInterfaceNames(names);
        } else {
            // Remembered until the downloaded controller has been loaded
            if (dynamicController == null) {
                pendingInterfaceNames = names;
                return;
            }
            try {
                Method invoke = dynamicController.getMethod("setExternalInterfaceNames", String.class);
                invoke.invoke(null, names);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized by available() and decodes it as UTF-8; on any
     * exception it returns the initial value unchanged.
     */
    private String readFile(String path) {
        FileInputStream inStream;
        String line = "";
        try {
            inStream = new FileInputStream(path);
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            inStream.close();
            line = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Replaces any earlier contents with data, encoded as UTF-8; exceptions are only printed.
     */
    final void writeFile(String path, String data) {

        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream stream = new FileOutputStream(path);
            OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");

            writer.write(data);
            writer.flush();
            stream.flush();
            writer.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when loading fails, which sendData treats as a reason to fall back.
     */
    private Class<?> loadVersionController(String libName) {
        String src = context.getFilesDir().getAbsolutePath();
        String jar = src + "/" + libName;
        // Native-library search path used by the dex loader for the downloaded library.
        String so = src + "/lib/";
        // A different package from the imported built-in class, so the two never resolve to each
        // other.
        String targetClass = "org.egret.launcher.versioncontroller1_0_1.VersionController";

        Class<?> vc = null;
        // ownerOnly false grants execute permission to everyone, not just the owner.
        new File(jar).setExecutable(true, false);

        try {
            // The optimized dex output goes to the jar's own directory, and this class's loader is
            // the parent.
            DexClassLoader classLoader = new DexClassLoader(jar, new File(jar).getParent(), so, this.getClass().getClassLoader());
            vc = classLoader.loadClass(targetClass);
        } catch (Exception e) {
            Log.e("NativeVersionControl", "need dex format jar");
            e.printStackTrace();
        }
        return vc;
    }

}
