/*
 * Sends a form-encoded POST on a new thread and reports the result through a callback: code 0 for
 * status 200, 1 for any other status and 2 for an exception. When the host name cannot be
 * resolved, it asks an HTTP DNS service for an IP, rebuilds the URL with it and retries once. The
 * retry sends the original domain as the Host header and checks the certificate against that
 * domain. post calls installTrust each time, but installTrust does its work only on the first
 * call.
 */
package org.egret.launcher.egret_android_launcher;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class NativeHttpRequest {
    public static void post(final String url, final String body, final NativeCallback callback) {
        installTrust();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    NativeHttpResponse response = send(url, body, "POST", "");
                    if (response.statusCode == 200) {
                        callback.onCallback(response.body, 0);
                    } else {
                        callback.onCallback(response.body, 1);
                    }
                } catch (UnknownHostException e) {
                    // Only an unknown host takes this path; resolveHost returns an empty string
                    // when the lookup fails, which ends in code 2.
                    String hostUrl = resolveHost(url);
                    if (hostUrl.length() == 0) {
                        e.printStackTrace();
                        callback.onCallback("", 2);
                        return;
                    }
                    try {
                        // The retry targets the IP URL, while extractHost keeps the original
                        // domain for the Host header and the certificate check.
                        NativeHttpResponse response = send(hostUrl, body, "POST", extractHost(url));
                        if (response.statusCode == 200) {
                            callback.onCallback(response.body, 0);
                        } else {
                            callback.onCallback(response.body, 1);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        callback.onCallback("", 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCallback("", 2);
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }
    //通过 http 查询域名对应的 IP，拼出新的 url
    private static String resolveHost(String url) {
        int protocolEnd = url.indexOf("://") + 3;
        String protocol = url.substring(0, protocolEnd);
        int pathBegin = url.indexOf("/", protocolEnd);
        if (pathBegin < 0) {
            pathBegin = url.length();
        }
        String _host = url.substring(protocolEnd, pathBegin);
        String path = url.substring(pathBegin);
        // The DNS base URL comes from the egret.httpdns.url system property, falling back to the
        // built-in default, and the host is passed as the dn query value.
        String hostUrl = System.getProperty("egret.httpdns.url", "http://119.29.29.29") + "/d?dn=" + _host;
        try {
            NativeHttpResponse response = send(hostUrl, "", "GET", "");
            String _ip = response.body;
            if (_ip.length() == 0 || response.statusCode != 200) {
                return "";
            }
            // A body listing several addresses separated by semicolons, such as A;B, keeps only
            // the first, A.
            if (_ip.contains(";")) {
                _ip = _ip.substring(0, _ip.indexOf(";"));
            }
            return protocol + _ip + path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    //解析出Host域名
    private static String extractHost(String url) {
        int protocolEnd = url.indexOf("://") + 3;
        int pathBegin = url.indexOf("/", protocolEnd);
        if (pathBegin < 0) {
            pathBegin = url.length();
        }
        return url.substring(protocolEnd, pathBegin);
    }
    private static NativeHttpResponse send(String url, String body, String method, final String host) throws Exception {
        URL _url = new URL(url);
        NativeHttpResponse response = new NativeHttpResponse();
        HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", body.getBytes().length + "");
        // A non-empty host means the URL holds an IP, so the request carries the domain as Host
        // and the certificate is checked against that domain instead of the IP.
        if (host.length() > 0) {
            conn.setRequestProperty("HOST", host);
            //按原域名校验证书
            ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                }
            });
        }
        if (method.equals("POST")) {
            conn.setDoOutput(true);
            byte[] bs = body.getBytes();
            conn.getOutputStream().write(bs);
        }
        response.statusCode = conn.getResponseCode();
        // Non-200 bodies are read from the error stream, so the callback still receives the
        // server's message.
        if (response.statusCode == 200) {
            response.body = readStream(conn.getInputStream());
        } else {
            Log.w("NativeHttpRequest", "responseCode " + response.statusCode);
            response.body = readStream(conn.getErrorStream());
        }
        return response;
    }
    //读取流，转换成字符串
    private static String readStream(InputStream inputStream) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int length = 0;
        try {
            // Reads 1024-byte chunks until end of stream; an IOException stops the loop and
            // returns the bytes read so far, decoded with the platform default charset.
            while ((length = inputStream.read(bytes)) != -1)
                bo.write(bytes, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(bo.toByteArray());
    }
    private static boolean trustInstalled = false;

    public static void installTrust() {
        if (trustInstalled) {
            return;
        }
        // The flag is set before the SSL setup, so a failed setup is not attempted again.
        trustInstalled = true;
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            // null 表示使用系统默认的证书校验
            sc.init(null, null, new SecureRandom());
            // Every later HttpsURLConnection in the process uses this context's socket factory by
            // default.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
