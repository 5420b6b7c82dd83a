/*
 * Keeps the saved accounts in one SQLite table named session, keyed by login name, behind a single
 * helper per process that getInstance creates lazily. getSessions reads every row into Session
 * objects, ordered by last_login_time from newest to oldest. saveSessions upserts each Session it
 * is given, so saving an account already stored overwrites its row. Both methods are synchronized
 * on the shared instance, so a read and a write never overlap through this class.
 */
package com.ralsatec.global.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The saved accounts of the account + password login, newest first. */
public final class SessionDatabase extends SQLiteOpenHelper {
    private static SessionDatabase instance;

    private SessionDatabase(Context context) {
        super(context, "global_session_db", null, 1);
    }

    public static synchronized SessionDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that the process-wide instance does not keep the
            // caller's Activity alive.
            instance = new SessionDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The login_name primary key is what makes the CONFLICT_REPLACE insert in saveSessions act
        // as an update for a name already saved.
        db.execSQL("CREATE TABLE session (login_name TEXT PRIMARY KEY, password TEXT, sdk_user_id INTEGER,"
                + " last_login_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<Session> getSessions() {
        List<Session> sessions = new ArrayList<>();
        // Passing null for the columns and the filter selects every column of every row;
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query("session", null, null, null, null, null,
                "last_login_time DESC")) {
            while (cursor.moveToNext()) {
                Session session = new Session();
                session.loginName = cursor.getString(cursor.getColumnIndexOrThrow("login_name"));
                session.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                session.sdkUserId = cursor.getInt(cursor.getColumnIndexOrThrow("sdk_user_id"));
                session.lastLoginTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_login_time"));
                sessions.add(session);
            }
        }
        return sessions;
    }

    public synchronized void saveSessions(List<Session> sessions) {
        SQLiteDatabase db = getWritableDatabase();
        for (Session session : sessions) {
            ContentValues values = new ContentValues();
            values.put("login_name", session.loginName);
            values.put("password", session.password);
            values.put("sdk_user_id", session.sdkUserId);
            values.put("last_login_time", session.lastLoginTime);
            // Each row is written as its own insert, so an empty list writes nothing. A list
            // holding the same login name twice leaves only the last entry's values.
            db.insertWithOnConflict("session", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
