/*
 * Stores serialized objects and byte arrays as one file per key in an app directory, with AES-GCM
 * encryption and an optional time-to-live. Writes go from writeObjectWithTtl through an optional
 * TTL header from CacheHeaderCodec to writeBytes, which encrypts, puts a plain marker in front and
 * registers the file with LruFileCache. Reads run readBytes in the reverse order and delete
 * entries whose decryption gives null or whose TTL has passed. LruFileCache keeps an in-memory map
 * of file use times plus running byte and file totals, which writes, deletes and evictions update,
 * and it evicts the least recently touched files when limits are exceeded. Instances are cached
 * per directory and process id.
 */
package com.ralsatec.global.cache;

import android.content.Context;

import com.ralsatec.global.utils.ConstantUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectCache {
    /**
     * Holds the directory, limits and recency map for this cache; it is created only when the
     * directory exists or can be made, so it is never null once construction returns.
     */
    private LruFileCache fileCache;

    private ObjectCache(File cacheDir, long maxSize, int maxFileCount) {
        // exists() is tried first because mkdirs() returns false when nothing had to be created;
        // if both fail the constructor throws instead of leaving fileCache null.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            fileCache = new LruFileCache(cacheDir, maxSize, maxFileCount);
        } else {
            throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
        }
    }

    /**
     * 对象缓存
     */
    private static Map<String, ObjectCache> instances = new HashMap<String, ObjectCache>();

    /**
     * 获取文件缓存实例
     */
    public static ObjectCache getInstance(Context context) {
        // Always resolves to the "hgSwitchCache" directory under the app files dir, so repeated
        // calls in one process get the same instance back through openCache.
        return ObjectCache.openNamed(context, "hgSwitchCache");
    }

    /**
     * 读取文件
     *
     * @param key 文件key
     * @return 返回对象
     */
    public Object readObject(String key) {
        // readBytes has already decrypted the data, checked expiry and stripped both headers; null
        // here means the entry is missing, expired or unreadable, and no deserialization is tried.
        byte[] bytes = readBytes(key);
        if (bytes != null) {
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;
            try {
                bais = new ByteArrayInputStream(bytes);
                ois = new ObjectInputStream(bais);
                Object object = (Object) ois.readObject();
                return object;
            } catch (Exception e) {
                // Any deserialization error, such as a class mismatch or a corrupt stream, is
                // printed and turns into a null result; the file stays on disk.
                e.printStackTrace();
            } finally {
                try {
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 删除文件
     *
     * @param key 文件key
     * @return 返回结果
     */
    public boolean remove(String key) {
        // Returns false when no file existed for the key or it could not be deleted; the size and
        // count totals change only on a successful delete.
        return fileCache.deleteEntry(key);
    }

    /**
     * 将 cache 目录下的旧缓存文件拷贝到 files 目录下，再打开指定名称的缓存
     */
    public static ObjectCache openNamed(Context context, String name) {
        String acFile = context.getCacheDir() + File.separator + "hgSwitchCache" +
                File.separator + "-481363088";
        String afFile = context.getFilesDir() + File.separator + "hgSwitchCache" +
                File.separator + "-481363088";
        // Copies one fixed entry file from the hgSwitchCache folder under the cache dir to the
        // same-named folder under the files dir, which is the directory getInstance opens next, so
        // that file becomes readable through this cache.
        FileUtils2.copyFile(acFile, afFile);
        // Limits are 1024000000 bytes and Integer.MAX_VALUE files, so eviction is in practice
        // driven by total size rather than file count.
        return ObjectCache.openCache(new File(context.getFilesDir(), name),
                1024000000, Integer.MAX_VALUE);
    }

    public static ObjectCache openCache(File cacheDir, long maxSize, int maxFileCount) {
        // Instances are keyed by directory path plus "_" and the process id, e.g. a path ending in
        // hgSwitchCache with pid 1234 gives a key ending in "hgSwitchCache_1234".
        ObjectCache cache = instances.get(cacheDir.getAbsoluteFile() + processSuffix());
        if (cache == null) {
            cache = new ObjectCache(cacheDir, maxSize, maxFileCount);
            instances.put(cacheDir.getAbsolutePath() + processSuffix(), cache);
        }
        return cache;
    }

    /**
     * 每个进程都有一个对象缓存
     */
    private static String processSuffix() {
        // myPid() differs between processes, so each process of the app builds its own ObjectCache
        // and LruFileCache over the same directory.
        return "_" + android.os.Process.myPid();
    }

    /**
     * 将对象写入制定的 key 文件 AES 加密
     *
     * @param key   文件key
     * @param bytes 数据内容
     */
    public void writeBytes(String key, byte[] bytes) {
        // Encryption comes first; if aesGcmEncrypt returns null nothing is written and any
        // existing file for the key is left as it was.
        byte[] encBytes = CryptoUtils.aesGcmEncrypt(bytes, ConstantUtils.AES_ENC_KEY);
        if (encBytes != null) {
            // The plain marker sits in front of the ciphertext so readBytes can tell encrypted
            // entries from files that lack it.
            encBytes = addHeader(encBytes);
            // Deleting first takes the old file's size and count out of the totals and its map
            // entry away; the new file then stays out of the recency map until addEntry, so
            // eviction in addEntry cannot pick it.
            fileCache.deleteEntry(key);
            File file = fileCache.fileFor(key);
            FileOutputStream fileStream = null;
            try {
                fileStream = new FileOutputStream(file);
                fileStream.write(encBytes);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.flush();
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // addEntry runs even when the write threw, counting whatever length the file has
                // on disk, which is 0 for a missing file.
                fileCache.addEntry(file);
            }
        }
    }

    /**
     * 缓存数据头增加 header，便于区分新旧缓存数据
     *
     * @param bytes 数据内容
     * @return 带 header 的内容
     */

    private byte[] addHeader(byte[] bytes) {
        // The marker is encoded with the platform default charset; readBytes encodes the same
        // string the same way before comparing.
        byte[] header = "loginNewDataHeader".getBytes();
        // Result length is marker length plus data length, e.g. the 18-byte marker and 40 bytes of
        // ciphertext give a 58-byte array.
        byte[] newBytes = new byte[header.length + bytes.length];
        System.arraycopy(header, 0, newBytes, 0, header.length);
        System.arraycopy(bytes, 0, newBytes, header.length, bytes.length);
        return newBytes;
    }

    /**
     * 文件写入增加 TTL 属性参数，通过给内容加可读"头"实现
     */
    public void writeBytesWithTtl(String key, byte[] origin, int ttl) {
        // The TTL header is added before writeBytes encrypts, so timestamp and TTL sit inside the
        // ciphertext and become visible only after decryption.
        writeBytes(key, CacheHeaderCodec.addHeaderWithTtl(ttl, origin));
    }

    /**
     * 获取制定的 key 文件 AES 解密，数据为空或已过期时删除该文件
     *
     * @param key 文件key
     * @return 数据内容
     */
    public byte[] readBytes(String key) {
        RandomAccessFile randomAccessFile = null;
        try {
            // touchFile updates the use time before the existence check, so every read counts as a
            // use for eviction order.
            File file = fileCache.touchFile(key);
            if (!file.exists()) {
                return null;
            }
            byte[] encBytes;
            randomAccessFile = new RandomAccessFile(file, "r");
            // The array is sized from the file length and filled by a single read call.
            encBytes = new byte[(int) randomAccessFile.length()];
            randomAccessFile.read(encBytes);
            if (encBytes.length > 0) {
                byte[] header = "loginNewDataHeader".getBytes();
                // Only data starting with the marker is decrypted; data without it goes on to the
                // TTL check as read from disk.
                if (startsWith(encBytes, header)) {
                    byte[] legacyBytes = new byte[encBytes.length - header.length];
                    System.arraycopy(encBytes, header.length, legacyBytes, 0, legacyBytes.length);
                    // A null result from aesGcmDecrypt makes encBytes null, which skips the return
                    // below and leads to removal of the entry.
                    encBytes = CryptoUtils.aesGcmDecrypt(legacyBytes, ConstantUtils.AES_ENC_KEY);
                }
            }
            // A zero-length file is not null and has no TTL header, so it comes back as an empty
            // array rather than being removed.
            if (encBytes != null && !CacheHeaderCodec.isExpired(encBytes)) {
                return CacheHeaderCodec.stripHeader(encBytes);
            }
        } catch (Exception e) {
            // I/O, decryption or number-parsing exceptions return null without removing the file,
            // unlike a null decrypt result or an expired entry.
            e.printStackTrace();
            return null;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when decryption gave null or the TTL has passed; deleting the file makes
        // later reads miss straight away.
        remove(key);
        return null;
    }

    /**
     * 查询内容是否以指定的头部开始
     */
    private boolean startsWith(byte[] macBytes, byte[] header) {
        // An array shorter than the header cannot start with it; checking first also keeps the
        // loop inside bounds.
        if (macBytes.length < header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (macBytes[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对象写入
     *
     * @param key   文件key
     * @param value 写入对象
     */
    public void writeObject(String key, Serializable value) {
        // -1 means no TTL, so writeObjectWithTtl skips the TTL header entirely.
        writeObjectWithTtl(key, value, -1);
    }

    /**
     * 对象写入增加 TTL 属性参数，通过对内容加可读"头"实现
     */
    public void writeObjectWithTtl(String key, Serializable valueObject, int ttl) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // A non-serializable object anywhere inside value throws here, and nothing is written
            // for the key.
            oos.writeObject(valueObject);// 获取对象字节数组
            byte[] bytes = baos.toByteArray();
            // Any ttl other than -1 adds a header, including 0 or negative values, which count as
            // expired once the clock passes the write time plus ttl seconds.
            if (ttl != -1) {
                writeBytesWithTtl(key, bytes, ttl);
            } else {
                writeBytes(key, bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (IOException ignore) {
            }
        }
    }

    public class LruFileCache {
        /**
         * Maps each cache file to its last use time in millis; evictOldest picks the smallest
         * value. Entries are added by the scan, touchFile and addEntry and removed on delete and
         * eviction.
         */
        private final Map<File, Long> fileTimes =
                Collections.synchronizedMap(new HashMap<File, Long>());
        protected File dir;
        private final long maxSize;
        private final int maxCount;
        /**
         * Both totals start at 0 and the scan adds to them, so changes made before the scan
         * finishes combine with the scanned numbers.
         */
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;

        private LruFileCache(File dir, long maxSize, int maxCount) {
            this.dir = dir;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            // The scan runs on a new thread, so the constructor returns before existing files are
            // counted or placed in the recency map.
            scanExisting();
        }

        private boolean deleteEntry(String key) {
            File file = fileFor(key);
            // The size is read before deleting because length() of a deleted file is 0.
            long valueSize = sizeOf(file);
            // The map entry is removed whether or not the delete succeeds.
            fileTimes.remove(file);
            if (file.delete()) {
                totalSize.addAndGet(-valueSize);
                fileCount.addAndGet(-1);
                return true;
            }
            return false;
        }

        private void scanExisting() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        int totalSizeValue = 0;
                        int totalFileValue = 0;
                        for (File file : files) {
                            totalSizeValue += sizeOf(file);
                            totalFileValue++;
                            // Each file's recency starts at its on-disk modified time, which
                            // addEntry and touchFile keep equal to the map value.
                            fileTimes.put(file, file.lastModified());
                        }
                        totalSize.addAndGet(totalSizeValue);
                        fileCount.addAndGet(totalFileValue);
                    }
                }
            }).start();
        }

        private void addEntry(File file) {
            int curFileCount = fileCount.get();
            // Count eviction: with maxCount 3 and 3 files counted, one oldest file is evicted and
            // the count drops to 2; the increment below then brings it back to 3.
            while (curFileCount + 1 > maxCount) {
                long freedSize = evictOldest();
                totalSize.addAndGet(-freedSize);
                curFileCount = fileCount.addAndGet(-1);
            }
            fileCount.addAndGet(1);
            long valueSize = sizeOf(file);
            long curCacheSize = totalSize.get();
            // Size eviction: with maxSize 100, a total of 90 and a 30-byte file, evicting a
            // 25-byte oldest file gives 65, and 65 + 30 fits, so the total ends at 95.
            while (curCacheSize + valueSize > maxSize) {
                long freedSize = evictOldest();
                curCacheSize = totalSize.addAndGet(-freedSize);
            }
            totalSize.addAndGet(valueSize);
            Long currentTime = System.currentTimeMillis();
            // The file's modified time and the map value get the same millis, so a later scan
            // reads the same order from disk.
            file.setLastModified(currentTime);
            fileTimes.put(file, currentTime);
        }

        private File touchFile(String key) {
            File file = fileFor(key);
            Long currentTime = System.currentTimeMillis();
            // Runs for any key, whether or not the file exists; the map gets an entry either way.
            file.setLastModified(currentTime);
            fileTimes.put(file, currentTime);
            return file;
        }

        private File fileFor(String key) {
            // The file name is the decimal String.hashCode of the key, e.g. key "a" maps to file
            // "97".
            return new File(dir, key.hashCode() + "");
        }

        private long evictOldest() {
            // Returning 0 for an empty map lets callers subtract the result without changing the
            // totals.
            if (fileTimes.isEmpty()) {
                return 0;
            }

            Set<Map.Entry<File, Long>> entries = fileTimes.entrySet();
            File file;
            // Iterating a view of a Collections.synchronizedMap must happen while holding the
            // map's lock, or concurrent puts can break the loop.
            synchronized (fileTimes) {
                Map.Entry<File, Long> oldest = null;
                for (Map.Entry<File, Long> item : entries) {
                    if (oldest == null) {
                        oldest = item;
                    } else {
                        Long curTime = item.getValue();
                        // Strict less-than keeps the first-seen entry on ties, so among equal
                        // times the iteration order decides.
                        if (curTime < oldest.getValue()) {
                            oldest = item;
                        }
                    }
                }
                file = oldest.getKey();
            }
            long valueSize = sizeOf(file);
            // The map entry is dropped even if the delete fails, and its size is returned either
            // way.
            file.delete();
            fileTimes.remove(file);
            return valueSize;
        }

        private long sizeOf(File value) {
            // File.length() returns 0 for a missing file, so missing files count as zero bytes.
            return value.length();
        }
    }

    /**
     * 在内容前加 "时间戳-TTL " 头，用于判断缓存是否过期
     */
    private static class CacheHeaderCodec {
        /**
         * The payload starts one byte after the first space, e.g. "0000000005000-60 xyz" yields
         * "xyz"; bytes without a valid header come back unchanged.
         */
        private static byte[] stripHeader(byte[] bytes) {
            return hasHeader(bytes) ? copyRange(
                    bytes, indexOfChar(bytes, ' ') + 1,
                    bytes.length
            ) : bytes;
        }

        private static String[] splitHeader(byte[] bytes) {
            // Returns the 13-byte timestamp and the TTL text between index 14 and the first space,
            // e.g. ["0000000005000", "60"], or null when there is no header.
            return hasHeader(bytes) ? new String[]{
                    new String(copyRange(bytes, 0, 13)),
                    new String(copyRange(bytes, 14, indexOfChar(bytes, ' ')))
            } : null;
        }

        private static boolean hasHeader(byte[] bytes) {
            // A header needs more than 15 bytes, '-' at index 13 and its first space after index
            // 14, so the TTL has at least one character; e.g. "0000000005000-6 " is 16 bytes.
            return bytes != null && bytes.length > 15 && bytes[13] == '-' && indexOfChar(bytes, ' ') > 14;
        }

        private static boolean isExpired(byte[] bytes) {
            String[] parts = CacheHeaderCodec.splitHeader(bytes);
            if (parts != null && parts.length == 2) {
                String writeTimeStamp = parts[0];
                // Leading zeros are stripped before parsing, e.g. "0000000005000" becomes "5000".
                while (writeTimeStamp.startsWith("0")) {
                    writeTimeStamp = writeTimeStamp.substring(1, writeTimeStamp.length());
                }
                // Non-numeric timestamp or TTL text throws NumberFormatException, which readBytes
                // catches and turns into null.
                long writeTimestamp = Long.valueOf(writeTimeStamp);
                long ttlSeconds = Long.valueOf(parts[1]);
                // TTL is in seconds and the timestamp in millis: written at 5000 with ttl 60, the
                // entry expires once the clock passes 65000.
                if (System.currentTimeMillis() > writeTimestamp + ttlSeconds * 1000) {
                    return true;
                }
            }
            return false;
        }

        private static byte[] addHeaderWithTtl(int ttl, byte[] origin) {
            // The header is ASCII digits, '-' and a space, e.g. ttl 60 at millis 5000 gives
            // "0000000005000-60 ".
            byte[] header = buildHeaderPrefix(ttl).getBytes();
            byte[] bytes = new byte[header.length + origin.length];
            System.arraycopy(header, 0, bytes, 0, header.length);
            System.arraycopy(origin, 0, bytes, header.length, origin.length);
            return bytes;
        }

        private static int indexOfChar(byte[] source, char target) {
            // Returns the first index whose byte equals target, or -1; callers search for ' ' and
            // take the first space as the end of the header.
            for (int i = 0; i < source.length; i++) {
                if (source[i] == target) {
                    return i;
                }
            }
            return -1;
        }

        private static byte[] copyRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0) {
                throw new IllegalArgumentException(from + " > " + to);
            }
            byte[] copy = new byte[newLength];
            // If to runs past the end of original, only the available bytes are copied and the
            // rest of the copy stays zero.
            System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
            return copy;
        }

        private static String buildHeaderPrefix(int ttl) {
            String t = System.currentTimeMillis() + "";
            // Left-pads to 13 digits so the '-' lands at index 13, e.g. "5000" becomes
            // "0000000005000".
            while (t.length() < 13) {
                t = 0 + t;
            }
            return t + "-" + ttl + " ";
        }
    }
}
