/*
 * Keeps saved accounts in SessionDatabase and mirrors them to a properties file on external
 * storage. loadSessions reads the database first. If the database is empty it imports from the
 * file and saves the result back; otherwise it writes the file. In both cases it then merges in
 * the latest account from AccountReader. In the file, each key is an upper-cased login name and
 * each value is a SessionRecord's JSON, encoded with CipherUtils using that key, which is how
 * parseRecords can decode it again.
 */
package com.ralsatec.global.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class SessionStore {
	/**
	 * 保存用户账号
	 * 
	 * @param sessions
	 */
	private static void writeSessions(Context context, List<Session> sessions) {
		// A backup that already exists as a readable file is left as it is, so later database
		// changes never reach it through this method.
		try {
			File file = getStoreFile(context);
			// 仅在没有可读的备份文件时写入
			if (!file.exists() || !file.isFile() || !file.canRead()) {

				Properties properties = new Properties();
				for (Session session : sessions) {
					SessionRecord record = new SessionRecord(session);
					// When two sessions differ only in case, the later one in the list replaces
					// the earlier under the same key.
					String loginName = record.getUpperLoginName();
					String value = record.toJsonString();
					if (loginName != null && value != null) {
						String encodeValue = CipherUtils
								.encode(value, loginName);
						properties.put(loginName, encodeValue);
					}
				}

				FileOutputStream fileOutputStream = null;
				try {

					file.getParentFile().mkdirs();
					// Opened with append set to false, so the file is replaced rather than
					// extended.
					fileOutputStream = new FileOutputStream(file, false);
					String comments = "for " + context.getPackageName();
					properties.save(fileOutputStream, comments);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<Session> loadSessions(Context context) {
		try {
			SessionDatabase dbStore = SessionDatabase.getInstance(context);
			List<Session> sessions = dbStore.getSessions();
			// importSessions returns an empty list rather than null when the file is absent or
			// unreadable, and only a non-empty import is saved to the database.
			if (sessions == null || sessions.size() == 0) {
				// 从sdcard导入
				sessions = importSessions(context);
				if (sessions != null && sessions.size() > 0) {
					dbStore.saveSessions(sessions);
				}
			} else {
				// 已保存在db里，在sdcard上备份
				writeSessions(context, sessions);
			}
			if (sessions == null) {
				sessions = new ArrayList<Session>();
			}
			// 每次添加最新的账号
			Pair<String, String> pair = AccountReader.readLatest(context);
			// The pair's first value is a login name and its second a password. A case-sensitive
			// match updates that session's password in place; otherwise a new session without a
			// user id is appended. The merge exists only in the returned list and is not saved
			// here.
			if (pair != null) {
				String newLoginName = pair.first;
				String newPassword = pair.second;
				Session newSession = null;
				for (Session session : sessions) {
					if (session.loginName.equals(newLoginName)) {
						newSession = session;
						newSession.password = newPassword;
						break;
					}
				}
				if (newSession == null) {
					newSession = new Session();
					newSession.loginName = newLoginName;
					newSession.password = newPassword;
					sessions.add(newSession);
				}

			}

			return sessions;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// null is returned only when an exception escapes the steps above.
		return null;
	}

	/**
	 * 导入用户账号
	 * 
	 * @return 多个用户账号
	 */
	public static List<Session> importSessions(Context context) {
		List<Session> sessions = new ArrayList<Session>();
		try {
			HashMap<String, String> map = loadPropertyMap(context);
			ArrayList<SessionRecord> records = parseRecords(map);
			if (records.size() > 0) {
				// 排序，保证最新的记录排在前面
				SessionRecord[] sessionArray = records
						.toArray(new SessionRecord[records.size()]);
				// Uses SessionRecord.compareTo, so the newest login ends up first.
				Arrays.sort(sessionArray);
				for (int i = 0; i < sessionArray.length; i++) {
					try {

						Session session = sessionArray[i].toSession();
						if (session != null) {
							sessions.add(session);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sessions;
	}

	private static HashMap<String, String> loadPropertyMap(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			File file = getStoreFile(context);
			// An absent or unreadable file gives an empty map, and entries with empty values are
			// skipped.
			if (file.exists() && file.isFile() && file.canRead()) {
				Properties properties = new Properties();
				try {
					FileInputStream fileInputStream = new FileInputStream(file);
					try {
						properties.load(fileInputStream);
					} finally {
						fileInputStream.close();
					}
					Enumeration<?> names = properties.propertyNames();
					String name;
					while (names.hasMoreElements()) {
						name = (String) names.nextElement();
						final String password = properties.getProperty(name);
						if (password != null && password.length() > 0) {
							map.put(name, password);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;

	}

	/**
	 * 获取存储文件
	 * 
	 * @param context
	 * @return
	 */
	private static File getStoreFile(Context context) {
		String externalRoot = Environment.getExternalStorageDirectory()
				.toString();
		// The path depends only on the external storage root, not on the context, so every caller
		// shares the same file.
		File zzsdkRoot = new File(externalRoot, "/zzsdk/data/code/zz");
		File file = new File(zzsdkRoot, "ZM" + ".DAT" + "." + "");
		return file;
	}

	/**
	 * 构建账户
	 * 
	 * @param map
	 * @return
	 */
	private static ArrayList<SessionRecord> parseRecords(
			HashMap<String, String> map) {
		ArrayList<SessionRecord> records = new ArrayList<SessionRecord>();
		Set<Map.Entry<String, String>> entries = map.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			try {
				String loginName = entry.getKey();
				String jsonString = entry.getValue();
				// The property key is the upper-cased login name that was used as secretKey when
				// encoding. An entry that fails to decode, verify or parse is skipped on its own.
				String decodeJson = CipherUtils.decode(jsonString, loginName);
				if (decodeJson != null && decodeJson.length() > 0) {
					JSONObject obj = new JSONObject(decodeJson);
					SessionRecord loginInfo = new SessionRecord(obj);
					records.add(loginInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return records;
	}

}
