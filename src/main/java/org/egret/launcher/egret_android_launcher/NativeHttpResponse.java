/*
 * Holds the status code and body that send fills in.
 */
package org.egret.launcher.egret_android_launcher;

//请求结果
class NativeHttpResponse {
    public int statusCode;
    public String body;
    public NativeHttpResponse() {
        statusCode = 0;
    }
}
