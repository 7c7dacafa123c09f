package org.egret.launcher.egret_android_launcher;

//异步结果回调：HTTP 请求的应答，或 so/jar 加载的进度与结果
public interface NativeCallback {
    /**
     * For loads, result is "progress", "success" or "fail", and a progress code is a percentage.
     */
    void onCallback(String result, int code);
}
