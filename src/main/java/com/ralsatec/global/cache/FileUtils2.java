/*
 * Static helpers for copying one file to another path and for hashing a file's bytes with MD5 into
 * lowercase hex. Both stream the file through an 8 KB buffer, so a large file is never held whole
 * in memory. Failures do not throw: copyFile reports false, and md5Hex returns an empty string,
 * which callers must treat as "unknown".
 */
package com.ralsatec.global.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** File copy and the MD5 of a file (lowercase hex), used to check the init cache. */
public final class FileUtils2 {
    private FileUtils2() {
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        // A missing source or a directory gives false before anything is created at the
        // destination.
        if (!src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        // Missing parent folders are created first, because FileOutputStream cannot open a path
        // inside a folder that does not exist.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Try-with-resources closes both streams even on failure. An existing destination file is
        // truncated and overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String fileMd5(String path) {
        return md5Hex(new File(path));
    }

    /** The MD5 of the file's bytes, or "" when it cannot be read. */
    public static String md5Hex(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops a negative byte from sign-extending, and %02x pads to
                // two digits. For example, byte -1 gives "ff" and byte 10 gives "0a", so the
                // result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
