/*
 * Loads the game player from a dex jar in the app's files directory and drives it only through
 * reflection by method name. The constructor posts its whole setup to the UI thread. That setup
 * builds an options map, calls initAndSetCurrent, optionally clears the cache, registers the
 * collected interfaces and adds the player's view to the container. Interfaces live in a static
 * map shared by every host, so registerInterface calls must come before that setup runs for the
 * player to receive them. The remaining public methods forward calls to player methods looked up
 * by name.
 */
package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class NativePlayerHost {
    final String logTag = NativeLauncher.TAG;
    //Player 实例
    private Object player = null;
    //Player 类
    Class<?> playerClass = null;
    private Context context;
    private static HashMap<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout frameLayout = null;
    /**
     * A pipe-prefixed list of public interface names, e.g. |a|b after registering a and b.
     */
    private static String interfaceNames = "";

    //初始化
    public NativePlayerHost(final Context context, final String entry, final int clearCache, final FrameLayout container,
                            final boolean showFps, final String frameworkVersion, final int logLevel,final String nativeRender,
                            final String gameVersion,final long fpsLogTime) {
        // The context must be a NativeActivity, since the cast below uses it to reach the UI
        // thread.
        this.context = context;
        ((NativeActivity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //由入口地址得到搜索路径
                String searchPath = entry;
                if(searchPath.contains("?")){
                    searchPath = entry.substring(0, entry.indexOf("?"));
                }

                if(searchPath.contains("/")){
                    searchPath = searchPath.substring(0, searchPath.lastIndexOf("/") + 1);
                } else {
                    // Without a slash, only an alert is shown and the search path stays the whole
                    // entry.
                    AlertHelper.showMessage("Game url is not set or non-existent");
                }

                // A null class from a failed load makes newInstance throw, which the catch below
                // logs, so no view is added to the container.
                playerClass = loadPlayerClass("egret-dex.jar");
                try {
                    //获取 Player
                    player = playerClass.newInstance();
                    //initAndSetCurrent 的参数类型
                    Class[] paramTypes = new Class[2];
                    paramTypes[0] = Context.class;
                    paramTypes[1] = HashMap.class;
                    //通过 Context 获取属性
                    int widthPixels = NativePlayerHost.this.context.getResources().getDisplayMetrics().widthPixels;
                    int heightPixels = NativePlayerHost.this.context.getResources().getDisplayMetrics().heightPixels;
                    //载入Player，设置Player属性
                    HashMap<String, String> options = new HashMap<>();
                    options.put("egret.runtime.screenWidth", String.valueOf(widthPixels));
                    options.put("egret.runtime.screenHeight", String.valueOf(heightPixels));
                    options.put("Entry", entry);
                    options.put("SearchPath", searchPath);
                    options.put("egret.locationSearch", "frameworkVersion=" + frameworkVersion);
                    //框架版本
                    options.put("egret.frameworkVersion", frameworkVersion);
                    //渲染模式
                    options.put("nativeRender", nativeRender);
                    if(gameVersion != null){
                        options.put("egret.gameVersion", gameVersion);
                    }
                    // egret.showFPS is added only when enabled, so its absence means off.
                    if (showFps) {
                        options.put("egret.showFPS", "true");
                    }
                    options.put("egret.fpsLogTime", String.valueOf(fpsLogTime));
                    options.put("egret.setLogLevel",  logLevel + "");

                    // The method is matched by the exact parameter types Context and HashMap, so
                    // the player must declare exactly those.
                    playerClass.getMethod("initAndSetCurrent", paramTypes).invoke(player, context, options);

                    //清理缓存
                    if (clearCache == 1) {
                        // Runs only when clearCache is exactly 1.
                        Class[] paramTypes1 = new Class[0];
                        playerClass.getMethod("cleanGameCache", paramTypes1).invoke(player);
                    }
                    //获取 FrameLayout
                    Class[] paramTypes2 = new Class[0];
                    Object layout = playerClass.getMethod("getFrameLayout", paramTypes2).invoke(player);
                    //注册外部接口
                    registerRuntimeInterfaces();
                    // Index 0 places the player's view beneath any views already in the container.
                    frameLayout = (FrameLayout) layout;
                    //放到容器中
                    container.addView(frameLayout, 0);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }
    // 注册外部接口
    public static void registerInterface(String name, INativePlayer.INativeInterface _interface) {
        // Duplicate names are logged and ignored, so the first registration for a name is kept.
        if (interfaces.containsKey(name)) {
            Log.w(NativeLauncher.TAG, name + " already exists.");
            return;
        }
        interfaces.put(name, _interface);
        // Names containing @ stay out of the public list, which lets internal entries share the
        // map.
        if (!name.contains("@")) {
            interfaceNames = interfaceNames + "|" + name;
        }
    }

    public static HashMap<String, INativePlayer.INativeInterface> getInterfaces() {
        return interfaces;
    }

    //core 调用外部接口
    public void callInterface(String name, String message) {
        // Calls made before the player class is loaded are dropped silently.
        if (playerClass == null) {
            return;
        }

        try {
            // The method is resolved by reflection on every call, so a missing method only logs a
            // stack trace.
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            playerClass.getMethod("callEgretInterface", paramTypes).invoke(player, name, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //暂停游戏
    public void pause() {
        try {
            Class[] paramTypes = new Class[0];
            playerClass.getMethod("pause", paramTypes).invoke(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //恢复游戏
    public void resume() {
        if (playerClass == null) {
            return;
        }
        try {
            Class[] paramTypes = new Class[0];
            playerClass.getMethod("resume", paramTypes).invoke(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //设置游戏正在退出状态
    public void setExiting(boolean flag){
        try {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = boolean.class;
            playerClass.getMethod("setGameExiting", paramTypes).invoke(player, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void registerRuntimeInterfaces() {
        // Nothing is registered when the player failed to load or when no interface was registered
        // beforehand.
        if (player == null) {
            return;
        }
        if (NativePlayerHost.interfaces.isEmpty())
            return;
        // This internal entry is added on each registration pass and forwards messages without @
        // to NativeVersionControl's external interface call.
        NativePlayerHost.interfaces.put("@interfaceCounter", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                if (message.contains("@"))
                    return;
                NativeVersionControl.callExternalInterface(message);
            }
        });
        try {
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = INativePlayer.INativeInterface.class;
            Method method = playerClass.getMethod("setRuntimeInterface", paramTypes);
            // Every map entry, including @interfaceCounter, is handed to the player under its key.
            for (Map.Entry<String, INativePlayer.INativeInterface> entry : NativePlayerHost.interfaces.entrySet()) {
                String key = entry.getKey();
                method.invoke(player, key, entry.getValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // The names are published only when every setRuntimeInterface call succeeded, since an
        // exception returns first.
        NativeVersionControl.setExternalInterfaceNames(interfaceNames);
    }

    private Class<?> loadPlayerClass(String libName) {
        File file = context.getFilesDir();
        String apkRoot = file.getAbsolutePath();
        // The jar is expected in the files directory, where NativeLoader copies jars.
        String libJar = apkRoot + "/" + libName;
        (new File(libJar)).setExecutable(true, false);
        DexClassLoader cl = null;
        Class clPlayerClass = null;
        try {
            // Optimized dex output goes next to the jar in the files directory, native libraries
            // are searched in filesDir/lib/ where NativeLoader unzips them, and this class's
            // loader is the parent.
            cl = new DexClassLoader(libJar, new File(libJar).getParent(), apkRoot + "/lib/", this.getClass().getClassLoader());
            clPlayerClass = cl.loadClass("org.egret.runtime.launcherInterface.NativePlayer");
        } catch (Exception ex) {
            Log.e(logTag, "need dex format jar");
            ex.printStackTrace();
        }
        return clPlayerClass;
    }
}
