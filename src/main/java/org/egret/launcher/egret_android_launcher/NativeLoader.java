/*
 * Installs the engine's native library archive and dex jar into the app's files directory. It
 * takes them from bundled assets, from a cached download whose name contains its own hash, or from
 * a new download. init and setLibInfo each keep only their first call's values, and they must run
 * before loadLibrary, which reads the cache path, context, prefix and ABI they store. Downloads
 * run on a new thread, resume from a partial temp file with a Range request and report percent
 * progress through the callback. A download is installed only when the file's hash equals the name
 * in the URL.
 */
package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLoader {
    private static Context context = null;
    private static NativeLauncher launcher = null;
    private static String cachePath = null;
    private static AssetManager assets = null;
    private static String libPrefix = null;
    private static String abi = null;
    //初始化文件加载相关的几个路径
    public static void init(Context context, String cachePath, NativeLauncher launcher) {
        // Only the first call takes effect, since context stays non-null afterwards; cachePath is
        // concatenated directly with file names, so it needs a trailing separator.
        if (NativeLoader.context == null) {
            NativeLoader.context = context;
            NativeLoader.cachePath = cachePath;
            File cacheFile = new File(NativeLoader.cachePath);
            cacheFile.mkdirs();
            NativeLoader.launcher = launcher;
            assets = NativeLoader.context.getAssets();
        }
    }
    //设置 so/jar 文件前缀，以及 abi
    public static void setLibInfo(String libPrefix, String abi) {
        // The first call wins; later calls with other values are ignored.
        if (NativeLoader.libPrefix == null) {
            NativeLoader.libPrefix = libPrefix;
            NativeLoader.abi = abi;
        }
    }
    //加载 so/jar 文件的具体实现
    public static void loadLibrary(final String url, final String targetName, final NativeCallback callback, boolean useAssets) {
        final String fileName = fileNameFromUrl(url);
        if (useAssets) {
            // Asset names combine the prefix and the file type, e.g. prefix p with ABI x86 gives
            // p_x86.so, and any jar gives p_egret-dex.jar.
            String key = NativeLoader.libPrefix + "_";
            String assetFile;
            if (fileName.endsWith(".jar")) {
                assetFile = key + "egret-dex.jar";
            } else {
                assetFile = key + NativeLoader.abi + ".so";
            }
            if (existsInAssets(assetFile)) {
                Log.d("NativeLoader", "use assets file: " + assetFile);
                // The asset result is reported with code 0 whether the copy succeeded or not; only
                // the message differs.
                callback.onCallback(copyAssetLib(assetFile) ? "success" : "fail", 0);
                return;
            }
        }
        File file = new File(NativeLoader.cachePath + fileName);
        if (file.exists()) {
            // A cached file is reused only when its hash appears in its own name; otherwise it is
            // deleted and downloaded again.
            String hash = FileHasher.hash(file);
            if (fileName.contains(hash)) {
                Log.d("NativeLoader", "use local file: " + fileName);
                installFile(NativeLoader.cachePath + fileName, targetName);
                callback.onCallback("success", 0);
                return;
            } else {
                file.delete();
            }
        }
        // The download runs off the caller's thread, so every callback below arrives on this
        // worker thread.
        Runnable runnable = new Runnable() {
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection conn = null;
                //文件名中的哈希值
                String sha1 = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                // The _tmp file persists across failed attempts, so the next call can resume from
                // its length.
                String tmpPath = NativeLoader.cachePath + fileName + "_tmp";
                File tmpFile = new File(tmpPath);
                long downloaded = 0;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    if (tmpFile.exists()) {
                        downloaded = tmpFile.length();
                        // Asks only for the bytes after those already on disk, e.g. bytes=500-
                        // when 500 bytes are saved.
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    }
                    int responseCode = conn.getResponseCode();
                    int total = 0;
                    if (responseCode == 200 || responseCode == 206) {
                        if (responseCode == 200) {
                            // The whole file, sent by a server that ignores the Range
                            downloaded = 0;
                        }
                        // Total is the remaining length plus what was already saved: with 500
                        // saved and 1500 remaining, total is 2000, and after 500 more bytes
                        // progress is 1000*100/2000 = 50.
                        total = (int) (conn.getContentLength() + downloaded);
                        is = conn.getInputStream();
                        // Appended to when a 206 continues the partial file; a 200 replaces it.
                        fos = new FileOutputStream(tmpFile, downloaded > 0);
                        byte[] reads = new byte[4096];
                        int len = -1;
                        while ((len = is.read(reads)) != -1) {
                            fos.write(reads, 0, len);
                            downloaded += len;
                            int progress = (int) (downloaded * 100L / total);
                            callback.onCallback("progress", progress);
                        }
                    } else {
                        // Any other status reports fail and leaves the temp file as it was.
                        callback.onCallback("fail", 0);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCallback("fail", 0);
                    return;
                } finally {
                    // Runs on every path, including the early returns above, and closes the file
                    // before it is hashed.
                    try {
                        if (null != fos) {
                            fos.close();
                        }
                        if (null != is) {
                            is.close();
                        }
                        if (null != conn) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                String hash = FileHasher.hash(tmpFile);
                // The whole file must hash to the name taken from the URL before it is renamed
                // into place and installed; on mismatch the temp file is deleted and the next
                // attempt starts afresh.
                if (sha1.equals(hash)) {
                    File file = new File(NativeLoader.cachePath + fileName);
                    // Renaming to the final name lets the cache check on a later call find and
                    // reuse the file.
                    tmpFile.renameTo(file);
                    installFile(NativeLoader.cachePath + fileName, targetName);
                    callback.onCallback("success", 0);
                } else {
                    tmpFile.delete();
                    callback.onCallback("fail", 0);
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }
    //解析文件名
    public static String fileNameFromUrl(String url) {
        String fileName = url;
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, url.indexOf("?"));
        }
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        return fileName;
    }
    //检查 assets 资源中是否存在 so/jar 文件
    private static boolean existsInAssets(String libFile) {
        Log.d("NativeLoader", libFile);
        String[] libFiles;
        try {
            // Looks only in the assets folder libegret and compares names exactly, after trimming
            // the wanted name.
            libFiles = NativeLoader.assets.list("libegret");
            for (int i = 0; i < libFiles.length; i++) {
                if (libFiles[i].equals(libFile.trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //从文件安装
    private static void installFile(String src, String tag) {
        File file = context.getFilesDir();
        String apkRoot = file.getAbsolutePath();
        String dest = "";
        // The tag's suffix picks the install form: a jar is copied to filesDir/tag, and anything
        // else is unzipped into filesDir/lib/, where NativePlayerHost's class loader searches for
        // native libraries.
        boolean isJar = tag.endsWith(".jar");
        if (isJar) {
            dest = apkRoot + "/" + tag;
        } else {
            dest = apkRoot + "/lib/";
            File destFolder = new File(dest);
            destFolder.mkdirs();
        }
        if (!isJar) {
            unzip(src, dest, tag);
        } else {
            try {
                int byteread = 0; //读取的字节数
                File oldfile = new File(src);
                if (oldfile.exists()) { //文件存在时
                    InputStream inStream = new FileInputStream(src); //读入原文件
                    FileOutputStream fs = new FileOutputStream(dest);
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    inStream.close();
                    fs.close();
                } else {
                    Log.e("NativeLoader", "文件不存在");
                }
            } catch (Exception e) {
                Log.e("NativeLoader", "文件拷贝错误");
                e.printStackTrace();
            }
        }
    }
    //拷贝 so/jar 文件
    private static boolean copyAssetLib(String tag) {
        // open file in assets dir
        String assetFile = "libegret/" + tag;
        // copy to dir : /data/data/your_package_name/files/
        File file = context.getFilesDir();
        String apkRoot = file.getAbsolutePath();
        // Unlike installFile, the destination here ignores the tag's name: a jar always becomes
        // egret-dex.jar and anything else lib/libegret.so, copied as is without unzipping.
        boolean isJar = tag.endsWith(".jar");
        String to = "";
        if (isJar) {
            to = apkRoot + "/egret-dex.jar";
        } else {
            File f1 = new File(apkRoot + "/lib/");
            f1.mkdirs();
            to = apkRoot + "/lib/libegret.so";
        }
        try {
            OutputStream myOutput = new FileOutputStream(to);
            InputStream is = context.getAssets().open(assetFile);
            byte[] buf = new byte[1024];
            int len = is.read(buf);
            while (len > 0) {
                myOutput.write(buf, 0, len);
                len = is.read(buf);
            }
            myOutput.flush();
            is.close();
            myOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Implemented in native code rather than in Java.
     */
    public static native byte[] decodeInfoJson(byte[] data);
    public static void unzip(String file, String folder, String tag) {
        int bufferSize = 4096;
        try {
            FileInputStream fi_in = new FileInputStream(file);
            ZipInputStream zip_in = new ZipInputStream(new BufferedInputStream(fi_in));//ZipInputStream 将解压缩的内容放在此流
            ZipEntry zentry = null;
            // The canonical target folder, with a trailing separator, is the prefix that every
            // entry's resolved path must start with.
            String folderPath = new File(folder).getCanonicalPath() + File.separator;
            while ((zentry = zip_in.getNextEntry()) != null) {
                // Errors inside one entry are caught here, so the remaining entries are still
                // extracted.
                try {
                    byte[] buf = new byte[bufferSize];
                    String unzip_file_name = zentry.getName();
                    File fout_file = new File(folder + unzip_file_name);
                    // An entry whose resolved path leaves the folder, such as ../x, is logged and
                    // skipped instead of written.
                    if (!fout_file.getCanonicalPath().startsWith(folderPath)) {
                        Log.e("NativeLoader", "invalid zip entry: " + unzip_file_name);
                        continue;
                    }
                    // Parent directories are created for each entry, since zip entries can name
                    // nested paths.
                    File dir = new File(fout_file.getParent());//创建文件存放目录
                    if (!dir.exists()) dir.mkdirs();
                    FileOutputStream fos = new FileOutputStream(fout_file);
                    BufferedOutputStream buff_out = new BufferedOutputStream(fos, bufferSize);
                    int len;
                    while ((len = zip_in.read(buf, 0, bufferSize)) != -1) {
                        buff_out.write(buf, 0, len);//将读取到缓冲区的数据写入到输出流
                    }
                    buff_out.flush();
                    buff_out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zip_in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String getAbi() {
        String[] abis;
        // Newer devices list every supported ABI in preference order; older ones expose only two
        // fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
        // The first armeabi-v7a or x86 in the list wins, e.g. a device listing arm64-v8a,
        // armeabi-v7a gets armeabi-v7a; with neither present the result is armeabi.
        for (String abi : abis) {
            if (abi.equals("armeabi-v7a") || abi.equals("x86")) {
                return abi;
            }
        }
        return "armeabi";
    }
}
