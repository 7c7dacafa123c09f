/*
 * Test helper over Robolectric's ShadowLog: has scans the captured items for an exact tag and
 * message, and await polls up to 100 times, 100 ms apart, idling the main looper each round so
 * that posted work runs.
 */
package org.egret.launcher.egret_android_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

//测试用：查找日志行，或等待后台线程写出它
final class Logged {
    static boolean has(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    static boolean await(String tag, String message) throws InterruptedException {
        for (int i = 0; i < 100 && !has(tag, message); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return has(tag, message);
    }
}
