package com.ralsatec.global.oversea;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralsatec.global.bean.NotifyOrderFailPurchase;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTable {
    /**
     * Created lazily by getInstance and then returned to every caller.
     */
    private static PurchaseTable instance = null;
    /**
     * Opened once in the constructor and shared by every query, insert and delete.
     */
    private SQLiteDatabase mDb;

    private static final String TABLE_NAME = "purchase";

    private static final String ORDER_ID = "order_id";
    private static final String SIGNATURE = "signature";
    private static final String ORIGINAL_JSON = "original_json";
    private static final String PURCHASE_STATE = "purchase_state";
    private static final String PURCHASE_TOKEN = "purchase_token";
    private static final String OBFUSCATED_ACCOUNT_ID = "obfuscated_account_id";

    class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Database name and schema version 1; onUpgrade runs only when this number is above
            // the version already stored on the device.
            super(context, "global_sdk_db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sQLiteDatabase) {
            // Only _id is a key; order_id has no unique constraint, so the same order id can be
            // stored in several rows.
            sQLiteDatabase.execSQL("create table if not exists " + TABLE_NAME + " ( _id integer primary key autoincrement , "
                    + ORDER_ID + " String, " + SIGNATURE + " String, " + ORIGINAL_JSON + " String , " + PURCHASE_STATE + " integer, " + PURCHASE_TOKEN + " String, " + OBFUSCATED_ACCOUNT_ID + " String " +");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // The column list is read from the existing table before it is rebuilt, so only
            // columns it already has are copied into the new table.
            if (oldVersion < 2) {
                String initColumns = "create table if not exists " + TABLE_NAME + " ( _id integer primary key autoincrement , "
                        + ORDER_ID + " String, " + SIGNATURE + " String, " + ORIGINAL_JSON + " String , " + PURCHASE_STATE + " integer, " + PURCHASE_TOKEN + " String, " + OBFUSCATED_ACCOUNT_ID + " String " +");";
                String columns = getColumnNamesStr(db, TABLE_NAME);
                upgradeTables(db, TABLE_NAME, initColumns, columns);
            }
        }
    }

    private PurchaseTable(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // getWritableDatabase creates or upgrades the database at this point, so onCreate or
        // onUpgrade run during the first getInstance call, on the calling thread.
        this.mDb = databaseHelper.getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized PurchaseTable getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseTable(context);
        }
        return instance;
    }

    /**
     * Reads the row the cursor is on now, so the cursor must already be positioned on a row;
     * columns are found by name, so column order does not matter.
     */
    private NotifyOrderFailPurchase getPurchase(Cursor cursor) {
        NotifyOrderFailPurchase purchase = new NotifyOrderFailPurchase();
        purchase.setOrderId(cursor.getString(cursor.getColumnIndex(ORDER_ID)));
        purchase.setSignature(cursor.getString(cursor.getColumnIndex(SIGNATURE)));
        purchase.setOriginalJson(cursor.getString(cursor.getColumnIndex(ORIGINAL_JSON)));
        purchase.setPurchaseState(cursor.getInt(cursor.getColumnIndex(PURCHASE_STATE)));
        purchase.setPurchaseToken(cursor.getString(cursor.getColumnIndex(PURCHASE_TOKEN)));
        purchase.setObfuscatedAccountId(cursor.getString(cursor.getColumnIndex(OBFUSCATED_ACCOUNT_ID)));
        return purchase;
    }

    private ContentValues parseContentValues(NotifyOrderFailPurchase purchase) {
        if (purchase == null) {
            return null;
        }
        ContentValues contentValues = new ContentValues();
        // With a null or empty order id nothing is put, and the method returns an empty
        // ContentValues rather than null.
        if (!TextUtils.isEmpty(purchase.getOrderId())) {
            contentValues.put(ORDER_ID, purchase.getOrderId());
            contentValues.put(SIGNATURE, purchase.getSignature());
            contentValues.put(ORIGINAL_JSON, purchase.getOriginalJson());
            contentValues.put(PURCHASE_STATE, purchase.getPurchaseState());
            contentValues.put(PURCHASE_TOKEN, purchase.getPurchaseToken());
            contentValues.put(OBFUSCATED_ACCOUNT_ID, purchase.getObfuscatedAccountId());
        }
        return contentValues;
    }

    public List<NotifyOrderFailPurchase> getAllPurchases() {
        // No selection or ordering, so every row is returned in whatever order SQLite yields; an
        // empty table gives an empty list, never null.
        Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null, null);
        List<NotifyOrderFailPurchase> data = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                data.add(getPurchase(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return data;
    }

    /**
     * 获取字段列表
     */
    private String[] getColumnNames(SQLiteDatabase db, String tableName) {
        String[] columnNames = null;
        Cursor cursor = null;
        try {
            // table_info returns one row per column, with the column's name in its name field; the
            // table name is joined into the SQL text, not bound.
            String sql = "PRAGMA table_info(" + tableName + ")";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                int fieldIndex = cursor.getColumnIndex("name");
                // Without a name field nothing can be read, so null is returned, which
                // getColumnNamesStr turns into an empty string.
                if (-1 == fieldIndex) return null;
                // Sized from the row count, so each column fills exactly one slot.
                columnNames = new String[cursor.getCount()];
                int index = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    columnNames[index] = cursor.getString(fieldIndex);
                    index++;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and the method then returns what it had built so far: null,
            // or an array that may be only partly filled.
            Logger.d("LocalSqLiteHelper.getColumnNames(SQLiteDatabase db, String tableName) catch " + e.toString());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e3) {
                Logger.d("LocalSqLiteHelper.getColumnNames(SQLiteDatabase db, String tableName) finally catch " + e3.toString());
            }
        }
        return columnNames;
    }

    /**
     * Joins the names with commas: {_id, order_id, signature} gives "_id,order_id,signature", and
     * a null or empty array gives "".
     */
    public String getColumnNamesStr(SQLiteDatabase db, String tableName) {
        String[] columns = getColumnNames(db, tableName);
        StringBuilder sb = new StringBuilder();
        if (columns != null && columns.length > 0) {
            sb.append(columns[0]);
            for (int i = 1; i < columns.length; i++) {
                sb.append(",");
                sb.append(columns[i]);
            }
        }
        return sb.toString();
    }

    protected void upgradeTables(SQLiteDatabase db, String tableName, String createTableSql, String columns) {
        try {
            // All four statements share one transaction: if any of them throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back, and the table keeps
            // its old name and data.
            db.beginTransaction();
            // The old table is renamed to tableName plus "_temp" so that createTableSql can build
            // a fresh table under the original name.
            String oldTableName = tableName + "_temp";
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + oldTableName, new Object[0]);
            db.execSQL(createTableSql, new Object[0]);
            // The same column list is used on both sides, so each listed column must exist in both
            // the old table and the new one.
            db.execSQL("INSERT INTO " + tableName + " (" + columns + ")  SELECT " + columns + " FROM " + oldTableName, new Object[0]);
            db.execSQL("DROP TABLE IF EXISTS " + oldTableName, new Object[0]);
            db.setTransactionSuccessful();
        } catch (Exception e2) {
            Logger.d("LocalSqLiteHelper.upgradeTables(SQLiteDatabase db, String tableName, String createTableSql, String columns) catch " + e2.toString());
        } finally {
            db.endTransaction();
        }
    }

    public boolean removePurchaseByOrderId(String orderId) {
        if (mDb == null) return false;
        // Deletes every row with this order id, since order_id is not unique; returns true when at
        // least one row was removed.
        return mDb.delete(TABLE_NAME,  ORDER_ID + "=?", new String[] {orderId}) > 0;
    }

    public boolean update(NotifyOrderFailPurchase purchase) {
        if (mDb == null) return false;
        ContentValues contentValues = parseContentValues(purchase);
        // Always inserts a new row and never changes an existing one; insert returns the new row
        // id or -1 on failure, so true means a row was added.
        return mDb.insert(TABLE_NAME, null, contentValues) > 0;
    }
}
