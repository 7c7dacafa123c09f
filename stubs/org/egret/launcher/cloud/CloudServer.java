/*
 * Stand-in for the maker's cloud, which can't be had here: on a loopback port of its own choosing
 * it names one version of the statistics controller, as NativeVersionControl asks, and serves that
 * version's jar and native zip under their SHA-1, resuming a download from a Range request.
 */
package org.egret.launcher.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.egret.launcher.egret_android_launcher.FileHasher;
import org.json.JSONObject;

public class CloudServer {
    //服务器上的文件路径，文件名为其 SHA-1
    public final String jarPath;
    public final String nativePath;
    private final HttpServer server;
    private final HashMap<String, File> files = new HashMap<>();

    public CloudServer(String version, File jar, File nativeZip) throws Exception {
        jarPath = "/files/" + FileHasher.hash(jar) + ".jar";
        nativePath = "/files/" + FileHasher.hash(nativeZip) + ".zip";
        files.put(jarPath, jar);
        files.put(nativePath, nativeZip);
        final String latest = new JSONObject().put("ret", 1).put("msg", new JSONObject()
                .put("f_version", version).put("f_jar_path", jarPath).put("f_v7a_path", nativePath)
                .put("f_x86_path", nativePath).put("f_armeabi_path", nativePath)).toString();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/microclient/api/public/pubLatestRtDataVer", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, latest.getBytes("UTF-8"), 0);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = files.get(exchange.getRequestURI().getPath());
                if (file == null) {
                    respond(exchange, 404, "not found".getBytes("UTF-8"), 0);
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.matches("bytes=\\d+-")) {
                    int start = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
                    respond(exchange, 206, data, start);
                } else {
                    respond(exchange, 200, data, 0);
                }
            }
        });
        server.start();
    }

    private static void respond(HttpExchange exchange, int status, byte[] data, int start) throws IOException {
        int length = data.length - start;
        // 0 would announce a chunked body; -1 announces none
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream os = exchange.getResponseBody();
        os.write(data, start, length);
        os.close();
    }

    //在 NativeVersionControl 中作为 egret.cloud.url
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
