/*
 * Small file helpers. writeFile2 makes sure the file and its parent folders exist through
 * makeFile2, makeDirs and getParentPath, then writes text, either replacing the content or
 * appending to it. readFile returns a file's whole content as UTF-8, or null when the file is
 * absent. Write errors are logged and swallowed, while readFile passes its errors to the caller.
 * writeFile2 and readFile are both static synchronized, so they share the class lock and a read
 * never overlaps a write made through them.
 */
package com.ralsatec.global.cache;

import android.util.Log;

import com.ralsatec.global.net.StreamUtils;
import com.ralsatec.global.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;

public class FileUtils {
    /**
     * Maps uppercase hex strings of differing lengths to file extension names; two keys share the
     * value mpg.
     */
    public static final HashMap<String, String> FILE_TYPE_BY_HEADER = new HashMap<>();
    static {
        FILE_TYPE_BY_HEADER.put("FFD8FFE1", "jpg");
        FILE_TYPE_BY_HEADER.put("89504E47", "png");
        FILE_TYPE_BY_HEADER.put("47494638", "gif");
        FILE_TYPE_BY_HEADER.put("49492A00", "tif");
        FILE_TYPE_BY_HEADER.put("424D", "bmp");
        FILE_TYPE_BY_HEADER.put("41433130", "dwg");
        FILE_TYPE_BY_HEADER.put("38425053", "psd");
        FILE_TYPE_BY_HEADER.put("7B5C727466", "rtf");
        FILE_TYPE_BY_HEADER.put("3C3F786D6C", "xml");
        FILE_TYPE_BY_HEADER.put("68746D6C3E", "html");
        FILE_TYPE_BY_HEADER.put("44656C69766572792D646174653A", "eml");
        FILE_TYPE_BY_HEADER.put("D0CF11E0", "doc");
        FILE_TYPE_BY_HEADER.put("5374616E64617264204A", "mdb");
        FILE_TYPE_BY_HEADER.put("252150532D41646F6265", "ps");
        FILE_TYPE_BY_HEADER.put("255044462D312E", "pdf");
        FILE_TYPE_BY_HEADER.put("504B0304", "zip");
        FILE_TYPE_BY_HEADER.put("52617221", "rar");
        FILE_TYPE_BY_HEADER.put("57415645", "wav");
        FILE_TYPE_BY_HEADER.put("41564920", "avi");
        FILE_TYPE_BY_HEADER.put("2E524D46", "rm");
        FILE_TYPE_BY_HEADER.put("000001BA", "mpg");
        FILE_TYPE_BY_HEADER.put("000001B3", "mpg");
        FILE_TYPE_BY_HEADER.put("6D6F6F76", "mov");
        FILE_TYPE_BY_HEADER.put("3026B2758E66CF11", "asf");
        FILE_TYPE_BY_HEADER.put("4D546864", "mid");
        FILE_TYPE_BY_HEADER.put("1F8B08", "gz");

        FILE_TYPE_BY_HEADER.put("", "");
    }

    public static synchronized void writeFile2(String filePath, String content, boolean append) {
        FileWriter fw = null;
        try {
            // The result is ignored: createNewFile returns false when the file already exists, the
            // usual case when appending, and FileWriter creates a missing file anyway.
            FileUtils.makeFile2(filePath);
            fw = new FileWriter(filePath, append);
            fw.write(content);
        } catch (Exception e) {
            Logger.d("FileUtils writeFile(...) err|"
                    + e.toString());
        } finally {
            // fw stays null when the FileWriter constructor fails, so close is only tried on a
            // writer that was opened.
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                    Logger.d("FileUtils writeFile(...) err|"
                            + e.toString());
                }
            }
        }
    }

    public static boolean makeDirs(String path) {
        if (UiTextUtils.isEmpty(path)) {
            return false;
        }
        File folder = new File(path);
        // True when the folder already exists or mkdirs created it; false if the path names an
        // existing regular file or creation fails.
        return (folder.exists() && folder.isDirectory()) ? true : folder.mkdirs();
    }

    public static boolean makeFile2(String filePath) {
        if (UiTextUtils.isEmpty(filePath)) {
            return false;
        }
        boolean flag = false;
        try {
            // The folder result is not checked; if it failed, createNewFile throws, the exception
            // is logged and flag stays false.
            makeDirs(getParentPath(filePath));
            File file = new File(filePath);
            flag = file.createNewFile();
        } catch (Exception e) {
            Logger.d("FileUtils makeFile(...) err|"
                    + e.toString());
        }
        return flag;
    }

    public synchronized static String readFile(File file) throws Exception {
        // 检查文件是否存在
        if (!file.exists()) {
            // A missing file yields null rather than an exception, so callers must check for it.
            Log.i("hgsdk", "cache file is not exist, return false");
            return null;
        }
        // 文件存在，读取其中的内容
        InputStream inputStream = new FileInputStream(file);
        String result = StreamUtils.readUtf8(inputStream);
        return result;
    }

    public static String getParentPath(String filePath) {
        if (UiTextUtils.isEmpty(filePath)) return filePath;
        // Splits at the last separator: for a/b/c.txt with / as separator, pos is 3 and the result
        // is a/b. A bare name gives an empty string.
        int pos = filePath.lastIndexOf(File.separator);
        if (pos == -1) {
            return "";
        } else {
            return filePath.substring(0, pos);
        }
    }
}
