package org.egret.launcher.egret_android_launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {
    /**
     * The SHA-1 of the file's bytes as 40 lower-case hex digits, the form that download and cache
     * file names carry; null when the file can't be read.
     */
    public static String hash(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream is = new FileInputStream(file);
            // The file is read 4 KB at a time, so it never has to fit in memory.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            is.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two zero-padded digits, so 0x0a gives "0a" and the 20 bytes of
                // the digest always make 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
