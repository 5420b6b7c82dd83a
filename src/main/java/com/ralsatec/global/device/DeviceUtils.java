/*
 * Static helpers for an Android context. They cover dp/px conversion, screen size and orientation,
 * a locale string, this package's version and label, permission checks, emulator detection,
 * opening URLs and mail, and a persistent device id. The id is held in the static deviceId field,
 * guarded by lock, and in the "devicesyn" preferences under "device_id". getDeviceId2 reads the
 * field first, then the preferences, and otherwise calls generateDeviceId. That method tries, in
 * order, a stored value, an advertising id, the secure Android ID, the telephony device id and a
 * Gservices id, and falls back to a random UUID. Emulator detection combines Build field checks
 * with a scan of /proc/cpuinfo.
 */
package com.ralsatec.global.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.cache.LanguageHelper;
import com.ralsatec.global.deviceid.DeviceIds;
import com.ralsatec.global.listener.IResultListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DeviceUtils {

    private static Map<String, Object> cache = new HashMap<>();
    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Multiplies by the display density and adds 0.5 before truncating, so positive values round
     * to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Inverse of dpToPx with the same rounding. For example, 28 px at density 2.75 gives 10.18 +
     * 0.5, which truncates to 10.
     */
    public static int pxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    /**
     * Returns true at the first Build field that matches a listed pattern. The fingerprint's
     * "vbox" and "test-keys" checks ignore case, but its "generic" prefix and the model,
     * manufacturer, brand and product checks are case-sensitive. Brand and device must both start
     * with "generic" to count.
     */
    public static boolean isEmulatorBuild() {
        String FINGERPRINT = Build.FINGERPRINT;
        if (FINGERPRINT.startsWith("generic")
                || FINGERPRINT.toLowerCase().contains("vbox")
                || FINGERPRINT.toLowerCase().contains("test-keys")) {
            return true;
        }
        String MODEL = Build.MODEL;
        if (MODEL.contains("google_sdk")
                || MODEL.contains("Emulator")
                || MODEL.contains("Android SDK built for x86")) {
            return true;
        }
        String MANUFACTURER = Build.MANUFACTURER;
        if (MANUFACTURER.contains("Genymotion")) {
            return true;
        }
        String BRAND = Build.BRAND;
        if (BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            return true;
        }
        if ("google_sdk".equals(Build.PRODUCT)) {
            return true;
        }
        return false;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getImei(Context context) {
        return "";
    }

    public static String getMacAddress(Context context) {
        return "";
    }

    /**
     * Uses the locale from LanguageHelper and falls back to the JVM default when that is null. The
     * result is the language plus an underscore and the country, such as "pt_BR", or the language
     * alone, such as "en", when the country is empty.
     */
    public static String getLocaleName(Context context) {
        Locale locale = LanguageHelper.getCurrentLocale(context);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            return lang + "_" + country;
        } else {
            return lang;
        }
    }

    /**
     * Returns the configuration orientation constant, or 0 (Configuration.ORIENTATION_UNDEFINED)
     * if reading the resources throws.
     */
    public static int getOrientation(Context context) {
        try {
            return context.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Looks up this app's own PackageInfo with a fixed flags value. It prints the stack trace and
     * returns null when the lookup throws, so callers must check for null.
     */
    private static PackageInfo getPackageInfo2(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Performs the package lookup twice, once for the null check and once for the value, and
     * returns 0 when the lookup fails.
     */
    public static int getVersionCode(Context context) {
        if (getPackageInfo2(context) != null) {
            return getPackageInfo2(context).versionCode;
        }
        return 0;
    }

    /**
     * Returns an empty string when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        if (getPackageInfo2(context) != null) {
            return getPackageInfo2(context).versionName;
        }
        return "";
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * readCpuInfo lowercases its output, so these substring tests match any case in the file. The
     * empty string returned on a failed read yields false.
     */
    private static boolean hasX86Cpu() {
        String cpuInfo = readCpuInfo();
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    /**
     * The Build checks run first; the cpuinfo scan, which starts a child process, runs only when
     * they return false.
     */
    public static boolean isEmulator() {
        return isEmulatorBuild() || hasX86Cpu();
    }


    /**
     * Any exception from the package manager counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs cat on /proc/cpuinfo in a child process and joins the lines with no separator, so a
     * match can span a line break. The finally block closes the reader and destroys the process
     * even if reading fails. An IOException at start or during reading leaves the result as the
     * empty string.
     */
    private static String readCpuInfo() {
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            try {
                while ((readLine = responseReader.readLine()) != null) {
                    sb.append(readLine);
                }
            } finally {
                responseReader.close();
                process.destroy();
            }
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }
        return result;
    }


    /**
     * Monitor for deviceId and for id generation. getDeviceId2, generateDeviceId and the
     * advertising-id callback all hold it, and Java monitors are reentrant, so generateDeviceId
     * can run while getDeviceId2 already holds it.
     */
    private static final Object lock = new Object();
    /**
     * In-memory copy of the id. It stays empty until getDeviceId2 or its callback sets it; after
     * that, getDeviceId2 returns it without reading preferences.
     */
    private static String deviceId = "";

    /**
     * When no id is stored and DeviceIds has no cached advertising id, this returns the field
     * while it is still empty, unless DeviceIds.getGaid called back before returning.
     */
    public static String getDeviceIdNow(Context context) {
        synchronized (lock) {
            return getDeviceId2(context, null);
        }
    }

    /**
     * Returns the first usable id from a fixed order of sources and stores it under "device_id".
     * At each step, values that are empty or start with "000000" are skipped.
     */
    private static String generateDeviceId(Context context, String googleAdId) {
        synchronized (lock) {
            // Mode 0 is MODE_PRIVATE; getDeviceId2 reads the same file and key.
            final SharedPreferences pref = context.getSharedPreferences("devicesyn", 0);
            try {
                String old = pref.getString("device_id", null);
                // A stored id wins over every other source, so once written the id stays the same
                // even if the advertising id later changes.
                if (!TextUtils.isEmpty(old) && !old.startsWith("000000")) {
                    Log.d("hgsdk", "gen did by cach");
                    return old;
                } else if (!TextUtils.isEmpty(googleAdId) && !googleAdId.startsWith("000000")) {
                    // nameUUIDFromBytes builds a name-based version 3 UUID, so the same
                    // advertising id always maps to the same device id.
                    Log.d("hgsdk", "gen did by gaid");
                    //由gaid生成的
                    UUID uuid = UUID.nameUUIDFromBytes(googleAdId.getBytes(StandardCharsets.UTF_8));
                    pref.edit().putString("device_id", uuid.toString()).apply();
                    return uuid.toString();
                } else {
                    // 通过安卓ID生成
                    String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    // Besides empty and zero-prefixed values, this check also rejects one specific
                    // fixed Android ID value.
                    if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId) && !androidId.startsWith("000000")) {
                        Log.d("hgsdk", "gen did by aid");
                        UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
                        pref.edit().putString("device_id", uuid.toString()).apply();
                        return uuid.toString();
                    } else {
                        // The telephony id is read only when READ_PHONE_STATE is granted. Any
                        // exception in this chain is swallowed by the catch below, and the method
                        // ends with the random id.
                        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String imei = tm.getDeviceId();
                            if (!TextUtils.isEmpty(imei) && !imei.startsWith("000000")) {
                                Log.d("hgsdk", "gen did by iemi");
                                UUID uuid = UUID.nameUUIDFromBytes(imei.getBytes(StandardCharsets.UTF_8));
                                pref.edit().putString("device_id", uuid.toString()).apply();
                                return uuid.toString();
                            }
                        }

                        // This derived id alone gets a "gfs_" prefix, so its source stays visible
                        // in the stored value.
                        String gfsId = DeviceIds.getGservicesId(context);
                        if (!TextUtils.isEmpty(gfsId) && !gfsId.startsWith("000000")) {
                            Log.d("hgsdk", "gen did by gfs..:" + gfsId);

                            UUID uuid = UUID.nameUUIDFromBytes(gfsId.getBytes(StandardCharsets.UTF_8));
                            String deviveId = "gfs_" + uuid.toString();
                            pref.edit().putString("device_id", deviveId).apply();
                            return deviveId;

                        }


                    }
                }
            } catch (Exception e) {

            }
            // Reached when every source was unusable or something threw. The random id is stored,
            // so later calls get it back from the cache rather than a new random value.
            Log.d("hgsdk", "gen did by random");
            // 没有读取电话权限，没有安卓ID，则生成一个随机的UUID作为设备ID
            String deviceId = "hg_" + UUID.randomUUID().toString();
            pref.edit().putString("device_id", deviceId).apply();
            return deviceId;
        }
    }

    /**
     * Same as getDeviceIdNow but turns an exception into null. It can still return an empty string
     * while generation is pending.
     */
    public static String getDeviceIdOrNull(Context context) {
        try {
            return getDeviceIdNow(context);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Resolves the id in three tiers: the field, the stored preference, then generateDeviceId.
     * With no cached advertising id, it requests one and returns at once. In that case the
     * listener is called only from the callback, with the generated id, and never at the bottom of
     * this method.
     */
    public static String getDeviceId2(Context context, final IResultListener resultListener) {
        synchronized (lock) {
            if (TextUtils.isEmpty(deviceId)) {
                final SharedPreferences pref = context.getSharedPreferences("devicesyn", 0);
                String old = pref.getString("device_id", null);
                if (!TextUtils.isEmpty(old) && !old.startsWith("000000")) {
                    deviceId = old;
                    Log.d("hgsdk", "get did by cach");

                } else {
                    String cachedGaid = DeviceIds.getCachedGaid();
                    if (TextUtils.isEmpty(cachedGaid)) {
                        // The callback generates and stores the id, sets the field under the lock
                        // and forwards the id. If it runs on another thread, it waits for this
                        // thread to leave the lock, so the return below sees the field still
                        // empty.
                        DeviceIds.getGaid(context, new IResultListener() {
                            @Override
                            public void onRet(String googleAdId) {
                                final String id = generateDeviceId(context, googleAdId);
                                synchronized (lock) {
                                    deviceId = id;
                                }
                                if (resultListener != null) {
                                    resultListener.onRet(id);
                                }
                            }
                        });
                        return deviceId;
                    } else {
                        Log.d("hgsdk", "get did by gaid cach");
                        // With a cached advertising id, generation runs synchronously here, and
                        // the listener below receives the result.
                        deviceId = generateDeviceId(context, cachedGaid);
                    }
                }
            }
            // Reached on the field, stored-preference and cached-advertising-id paths only; the
            // pending path has already returned.
            if (resultListener != null) {
                resultListener.onRet(deviceId);
            }
            return deviceId;
        }
    }


    /**
     * Logs and ignores an empty URL. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
     * viewer. Failures such as a missing handler app are printed and swallowed.
     */
    public static void openUrl(Context context, String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                Log.e("Utils", "url is empty.");
                return;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a mailto: intent addressed to the given address and opens a chooser; any Throwable
     * from starting it is swallowed.
     */
    public static void sendEmail(Context context, String senderEmail) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", senderEmail, null));
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the application label, or an empty string if the lookup fails. The method locks the
     * DeviceUtils class, not lock.
     */
    public synchronized static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
