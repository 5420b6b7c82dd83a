/*
 * Builds analytics events from JSON and stamps each with a time. When BusinessHelper allows
 * uploads, it adds login, role, device and game fields to the event. realtimeParams then AES-GCM
 * encrypts the enriched JSON and Base64-encodes it, and doUpload gzips that text and POSTs it on a
 * TaskExecutor thread. The call path is buryPoints, then realtimeParams (addBuryCommonParams,
 * encrypt), then doUpload (compressForGzip). Each thread keeps its own Cipher in a ThreadLocal, so
 * callers on different threads never share cipher state.
 */
package com.ralsatec.global.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralsatec.global.business.BusinessHelper;
import com.ralsatec.global.cache.NetworkUtils;
import com.ralsatec.global.web.TaskExecutor;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.global.Global;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds tracking events, adds user, role and device fields, encrypts them with AES-GCM and posts
 * them gzip-compressed to STR_FULL_BURY_URL, or to the address that the game's config names.
 */
public class FullBuryUtil {

	private static String TAG = "hgsdk.fbu";

	/**
	 * Key names used in the event JSON; buryPoints writes sTime as epoch milliseconds, and
	 * addBuryCommonParams writes the others.
	 */
	public static String sTime = "time";

	/**
	 * Both keys are always written, as empty strings when Global holds no login result.
	 */
	public static String sUserId = "userId";
	public static String sLoginName = "loginName";

	/**
	 * All five role and server keys are always present, as empty strings when no role info is set.
	 */
	public static String sRoleId = "roleId";
	public static String sRoleName = "roleName";
	public static String sRoleLevel = "roleLevel";
	public static String sServerId = "serverId";
	public static String sServerName = "serverName";


	/**
	 * Default POST target, used whenever the config's FULL_BURY_URL entry is null or empty.
	 */
	public static final String STR_FULL_BURY_URL = "https://data-track.example/track/android/data";

	/** 全埋点使用 */
	public static final String BURY_POINT_AES_KEY = "YOUR_AES_KEY_16B";


	/**
	 * GCM with a 128-bit tag and a 12-byte random IV per message; encrypt prefixes the ciphertext
	 * with the IV length and the IV.
	 */
	private static final String ALGORITHM = "AES/GCM/NoPadding";
	private static final int TAG_LENGTH_BIT = 128;
	private static final int IV_LENGTH_BYTE = 12;

	/**
	 * Holds one Cipher per thread, created lazily by getCipher, because a Cipher carries mutable
	 * state between init and doFinal.
	 */
	private static ThreadLocal<Cipher> cipherWrapper = new ThreadLocal<Cipher>();

	//----------------------------------------------------- 实现方法 ---------------------------------------------

	public static byte[] compressForGzip(String data) {
		// Null or empty input yields null, which doUpload treats as nothing to send.
		if (TextUtils.isEmpty(data)) { return null; }
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(baos);
			byte[] bytes = data.getBytes("UTF-8");
			gzip.write(bytes);
			// Closing the gzip stream writes the final block and trailer; reading baos before this
			// would give an incomplete archive.
			gzip.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

	public static void doUpload(String jsonData) {
		try {
            Logger.d(TAG, "du");
			// An empty payload, including the empty string that realtimeParams returns on any
			// failure, schedules no request.
			if (!TextUtils.isEmpty(jsonData)) {
				// Network work runs on the executor, so the caller returns at once and never sees
				// the response code.
				TaskExecutor.getInstance().execute(() -> {
					try {
						// The game's config may name another address (ConfigUtils: global_full_bury_address).
						Object address = Global.getInstance().getThirdConfig().get("FULL_BURY_URL");
						// A config entry that is null or empty falls back to STR_FULL_BURY_URL.
						URL url = new URL(TextUtils.isEmpty((String) address) ? STR_FULL_BURY_URL : (String) address);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						try {
						conn.setRequestProperty("Content-Encoding", "gzip");
						// Both the read and connect timeouts are 20000 ms, that is 20 seconds
						// each.
						conn.setReadTimeout(20000);
						conn.setConnectTimeout(20000);
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						// The body is the gzip of the Base64 ciphertext text, which matches the
						// Content-Encoding header set above.
						byte[] data_bash = compressForGzip(jsonData);
						if (data_bash != null) {
							OutputStream os = conn.getOutputStream();
							os.write(data_bash);
							os.flush();
							os.close();
							int responseCode = conn.getResponseCode();
                            Log.d(TAG, "du rsp:" + responseCode);
                            // The body is read only on a 200 response, and each line is only
                            // logged; any other code ends the task after the code is logged.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
								BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								String line = "";
								while ((line = reader.readLine()) != null) {
									Logger.d(TAG, "du...return msg: " + line);
								}
								reader.close();
							}
						}
						} finally {
							// Disconnect runs whether the write and read succeed or throw.
							conn.disconnect();
						}
					} catch (IOException e) {
                        Log.e(TAG, "du IOException");
                        e.printStackTrace();
					}
				});
			}
		} catch (Exception e) {
            // This catch covers only building and scheduling the task; exceptions thrown inside
            // the task body do not reach it.
            Log.e(TAG, "du Exception");
		    e.printStackTrace();
		}
	}

	private static Cipher getCipher() {
		Cipher cipher = cipherWrapper.get();
		if (cipher == null) {
			try {
				cipher = Cipher.getInstance(ALGORITHM);
			} catch (Exception e) {
				// A failed lookup becomes an unchecked exception, which the catch in encrypt turns
				// into an empty result.
				throw new IllegalStateException("could not get cipher instance", e);
			}

			cipherWrapper.set(cipher);
			return cipherWrapper.get();
		}
		return cipher;
	}

	private static String encrypt(byte[] src, byte[] aeskey) {
		// A key shorter than 16 bytes gives an empty string, so doUpload sends nothing for that
		// event.
		if (aeskey.length < 16) {
			Logger.e(TAG, "du...key length must be longer than 16 bytes");
			return "";
		}

		try {
			// A fresh random IV on each call keeps the same key from repeating an IV under GCM.
			byte[] initialVector = new byte[IV_LENGTH_BYTE];
			SecureRandom random = new SecureRandom();
			random.nextBytes(initialVector);

			Cipher cipher = getCipher();
			SecretKeySpec secretKeySpec = new SecretKeySpec(aeskey, "AES");
			GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH_BIT, initialVector);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, spec);
			byte[] result = cipher.doFinal(src);

			// Layout is one length byte, 12 IV bytes, then the ciphertext with its 16-byte tag.
			// For 100 plaintext bytes, doFinal yields 116 bytes and the buffer holds 129, which
			// Base64 without line wraps turns into 172 characters.
			ByteBuffer bBuffer = ByteBuffer.allocate(IV_LENGTH_BYTE + result.length + 1);
			bBuffer.put((byte) IV_LENGTH_BYTE);
			bBuffer.put(initialVector);
			bBuffer.put(result);
			return Base64.encodeToString(bBuffer.array(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void buryPoints(Context context, JSONObject jo) {
		if (null != jo) {
			try {
				// Writes the time into the caller's own object; a JSONException here is ignored
				// and the event still goes on.
				jo.put(sTime, System.currentTimeMillis());
			} catch (JSONException e) {}
			// When uploads are not allowed, the event is dropped after being stamped.
			if (BusinessHelper.getInstance().shouldUploadLogcat()) {
				String bashData = realtimeParams(context, jo.toString());
				doUpload(bashData);
			}
		}
	}

	/**
	 * Re-parses the JSON text into a new object and adds the common fields to it; any exception
	 * makes it return null.
	 */
	private static JSONObject addBuryCommonParams(Context context, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			LoginResult loginResult = Global.getInstance().getLoginResult();
			if (loginResult != null) {
				jsonObject.put(sUserId, loginResult.getSuid());
				jsonObject.put(sLoginName, loginResult.getUsername());
			} else {
				jsonObject.put(sUserId, "");
				jsonObject.put(sLoginName, "");
			}

			RoleInfo roleInfo = Global.getInstance().getRoleInfoResult();
			if (roleInfo != null) {
				jsonObject.put(sRoleId, roleInfo.getRoleId());
				jsonObject.put(sRoleName, roleInfo.getRoleName());
				jsonObject.put(sRoleLevel, roleInfo.getRoleLevel());
				jsonObject.put(sServerId, roleInfo.getServerId());
				jsonObject.put(sServerName, roleInfo.getServerName());
			} else {
				jsonObject.put(sRoleId, "");
				jsonObject.put(sRoleName, "");
				jsonObject.put(sRoleLevel, "");
				jsonObject.put(sServerId, "");
				jsonObject.put(sServerName, "");
			}

			// The Global, DeviceUtils and Build values are read on every call, so they reflect the
			// state at the moment the event is built.
			jsonObject.put("appkey", "hgsdk");
			jsonObject.put("deviceId", DeviceUtils.getDeviceIdNow(context));
			jsonObject.put("pkgName", DeviceUtils.getPackageName(context));
			jsonObject.put("hgsdkVersionCode", 50028);
			jsonObject.put("hgsdkVersionName", "5.0.0.28");
			jsonObject.put("system", "Android");
			jsonObject.put("imei", DeviceUtils.getImei(context));
			jsonObject.put("androidId", DeviceUtils.getDeviceIdOrNull(context));
			jsonObject.put("imsi", DeviceUtils.getMacAddress(context));
			jsonObject.put("lang", DeviceUtils.getLocaleName(context));
			jsonObject.put("osVersionCode", String.valueOf(Build.VERSION.SDK_INT));
			jsonObject.put("osVersionName", String.valueOf(Build.VERSION.RELEASE));
			jsonObject.put("deviceName", Build.MODEL);
			jsonObject.put("screenHeight", DeviceUtils.getScreenHeight(context));
			jsonObject.put("screenWidth", DeviceUtils.getScreenWidth(context));
			jsonObject.put("netType", String.valueOf(NetworkUtils.getConnectionType(context)));
			jsonObject.put("isEmulator", DeviceUtils.isEmulator());
			jsonObject.put("productCode", Global.getInstance().getProductCode());
			jsonObject.put("projectId", Global.getInstance().getProjectId());
			jsonObject.put("gameId", Global.getInstance().getGameId());

			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static String realtimeParams(Context context, String json) {
		try {
			JSONObject jsonObject = addBuryCommonParams(context, json);
			// A null from addBuryCommonParams makes this line throw, and the empty catch below
			// turns that into an empty string.
			String result = jsonObject.toString();
			// getBytes() without an argument uses the platform default charset, for both the
			// payload and the key.
			return encrypt(result.getBytes(), BURY_POINT_AES_KEY.getBytes());
		} catch (Exception e) {}
		return "";
	}
}
