/*
 * Buffers log entries in memory and writes them to a SQLite table on one background thread, and
 * can read them back for a listener. enqueue only offers an entry to a queue. The thread started
 * by init takes each entry and calls saveLog, which deletes entries older than an hour once its
 * running row count reaches 1000. The instance is a lazy singleton, so the first caller's context
 * opens the database for every later caller. loadLogs reads all rows on a new thread and hands the
 * list to CommonUtils.runOnMainThread.
 */
package com.ralsatec.global.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsatec.global.bean.LogBean;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class LogStore {

    /**
     * Creates the log table. onUpgrade runs only when the version passed to super is raised above
     * the version of an existing database file.
     */
    class LogDbHelper extends SQLiteOpenHelper {

        public LogDbHelper(Context context) {
            super(context, "global_log_db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String logSql = "create table if not exists log ( _id integer primary key autoincrement , timestamp long, tag String, message String, level String );";
            db.execSQL(logSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            if (oldVersion < 2) {
                String logSql =  "create table if not exists log ( _id integer primary key autoincrement , timestamp long, tag String, message String, level String );";
                // The column list is read before upgradeTables renames the table, so the copy step
                // uses the old table's columns, and the new table must also have them.
                upgradeTables(db,"log",logSql,joinColumnNames(db,"log"));
            }
        }
    }

    /**
     * Stays null if init fails before creating it, and then enqueue drops every entry.
     */
    private LinkedBlockingQueue<LogBean> queue;
    private SQLiteDatabase database;
    /**
     * Approximate row count. The writer thread seeds it before draining the queue; each save
     * attempt raises it, and each prune lowers it by the number of rows deleted.
     */
    private final AtomicInteger logCount = new AtomicInteger(0);

    private LogStore(Context context) {
        init(context);
    }

    private void init(Context context) {
        try {
            database = new LogDbHelper(context).getWritableDatabase();
            queue = new LinkedBlockingQueue<LogBean>();
            // The only consumer of the queue. take blocks until an entry arrives, and a failure on
            // one entry is printed so the loop goes on with the next.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    logCount.set(countLogs());
                    while (true) {
                        try {
                            LogBean logBean = queue.take();
                            saveLog(logBean);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        } catch (Throwable e) {

        }
    }

    private static LogStore instance;

    /**
     * Synchronized so that two first callers cannot create two instances. The context is used only
     * on the first call.
     */
    public static synchronized LogStore getInstance(Context context) {
        if (instance == null) {
            instance = new LogStore(context);
        }
        return instance;

    }


    /** Hands a log line to the writer thread. */
    public void enqueue(LogBean logBean) {
        if (queue != null) {
            queue.offer(logBean);
        }
    }

    /**
     * Synchronized on the instance, as deleteExpired is, so a prune and an insert never
     * interleave. Example: the counter reaches 1000 and 300 rows are older than an hour, so it
     * drops to 700 before the insert. If no rows are old enough, it stays at 1000 or above and
     * every later save prunes again.
     */
    public synchronized void saveLog(LogBean logBean) {
        try {
            if (database == null)
                return;
            if (logCount.incrementAndGet() >= 1000) {
                int cnt = deleteExpired();
                logCount.set(logCount.get() - cnt);
            }
            ContentValues cv = toContentValues(logBean);
            if (cv != null)
                database.insert("log", null, cv);
        } catch (Throwable e) {

        }
    }

    /**
     * A null bean yields null, which saveLog skips without inserting anything.
     */
    private ContentValues toContentValues(LogBean logBean) {
        if (logBean == null)
            return null;
        ContentValues cv = new ContentValues();
        cv.put("timestamp",logBean.getTimeStamp());
        cv.put("tag",logBean.getTag());
        cv.put("message",logBean.getMessage());
        cv.put("level",logBean.getLevel());
        return cv;
    }

    /**
     * Rows come back in the table's default order, unsorted. If the database was never opened the
     * query throws, the error is printed and an empty list is delivered.
     */
    public void loadLogs(Context context, final LogListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<LogBean> logs = new ArrayList<LogBean>();
                try {
                    Cursor cursor = database.query("log", null, null, null, null, null, null);

                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            LogBean log = cursorToLog(cursor);

                            logs.add(log);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Whatever was read before a failure is handed on, so the listener always hears.
                CommonUtils.runOnMainThread(context, new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLogsLoaded(logs);
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Counts by running a full-table query and reading its row count. Any failure, including a
     * missing database, gives 0.
     */
    public int countLogs() {
        try {
            Cursor cursor = database.query("log", null, null, null, null, null, null);
            if (cursor != null) {
                int ret = cursor.getCount();
                cursor.close();
                return ret;
            }
        } catch (Throwable e) {

        }
        return 0;
    }

    /**
     * Joins the names with commas and no spaces, e.g. _id,timestamp,tag,message,level. A missing
     * table or a failed lookup gives an empty string.
     */
    public String joinColumnNames(SQLiteDatabase db, String tableName) {
        String[] cols = getColumnNames(db, tableName);
        StringBuilder buf = new StringBuilder();
        if (cols != null && cols.length > 0) {
            buf.append(cols[0]);
            for (int i = 1; i < cols.length; i++) {
                buf.append(",");
                buf.append(cols[i]);
            }
        }
        return buf.toString();
    }

    public synchronized int deleteExpired() {
        if (database == null)
            return 0;
        // One hour is 1000 * 60 * 60 = 3,600,000 ms before now. Rows whose timestamp is below that
        // are deleted, and the number deleted is returned.
        long threadshold = System.currentTimeMillis() - 1000 * 60 * 60;
        int ret = database.delete("log", "timestamp<?", new String[]{String.valueOf(threadshold)});
        return ret;
    }

    private LogBean cursorToLog(Cursor cursor) {
        LogBean bean = new LogBean();
        bean.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        bean.setTag(cursor.getString(cursor.getColumnIndex("tag")));
        bean.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        bean.setLevel(cursor.getString(cursor.getColumnIndex("level")));

        return bean;
    }

    public interface LogListener {

        public void onLogsLoaded(List<LogBean> events);
    }

    /**
     * Rebuilds a table in four steps inside one transaction: rename it to tableName_temp, create
     * the new table, copy the listed columns, then drop the copy. If any step throws,
     * setTransactionSuccessful is skipped and endTransaction rolls everything back, leaving the
     * original table as it was.
     */
    protected void upgradeTables(SQLiteDatabase db, String tableName,
            String createSql, String columnNames) {
        try {
            db.beginTransaction();

            // create a backup table
            String tmpTableName = tableName + "_temp";
            String sql = "ALTER TABLE " + tableName + " RENAME TO "
                    + tmpTableName;
            db.execSQL(sql);

            // create a new table
            db.execSQL(createSql);

            // copy the old rows into the new table
            sql = "INSERT INTO " + tableName + " (" + columnNames + ") "
                    + " SELECT " + columnNames + " FROM " + tmpTableName;
            db.execSQL(sql);

            // drop backup table
            sql = "DROP TABLE IF EXISTS " + tmpTableName;
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger
                    .d("LocalSqLiteHelper.upgradeTables(SQLiteDatabase db, String tableName, String createTableSql, String columns) catch "
                            + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    private String[] getColumnNames(SQLiteDatabase db, String tableName) {
        // Stays null when there is no cursor, when the result has no name column, or when the
        // query throws.
        String[] names = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (null == cursor) {
                return names;
            }
            int nameIndex = cursor.getColumnIndex("name");
            if (-1 == nameIndex) {
                return names;
            }

            names = new String[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                names[i] = cursor.getString(nameIndex);
                ++i;
                cursor.moveToNext();
            }
            return names;
        } catch (Exception e) {
            Logger
                    .d("LocalSqLiteHelper.getColumnNames(SQLiteDatabase db, String tableName) catch "
                            + e.toString());
            return names;
        } finally {
            try {
                if (null != cursor) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger
                        .d("LocalSqLiteHelper.getColumnNames(SQLiteDatabase db, String tableName) finally catch "
                                + e.toString());
            }
        }
    }
}
