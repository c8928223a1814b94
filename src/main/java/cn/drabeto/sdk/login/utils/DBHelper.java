/*
 * Keeps one SQLite table keyed by user name, reached through a single process-wide instance. A
 * login saves through isAccountPresent followed by insertNewAccount or updateAccount, and each
 * write stamps the current time. getAllValidAccounts returns the rows whose is_valid equals
 * ACCOUNT_VALID, newest first, and setAccountInvalid hides a row without deleting it. All methods
 * synchronize on the instance.
 */
package cn.drabeto.sdk.login.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The accounts this app has logged in with, newest first.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "guild_sdk_account.db";
    private static final String TABLE = "sdk_account";
    /**
     * Built from the application context, so the singleton holds no activity.
     */
    private static DBHelper instance;

    public static class SDK_ACCOUNT {
        public String user_name;
        public String user_password;
        public String user_id;
        /**
         * Written as is unless the caller changes them; LoginView never does, so every save writes
         * auto_login 1 and marks the account valid, which makes a hidden account visible again
         * when it logs in.
         */
        public int auto_login = 1;
        public int is_valid = AccountHelper.ACCOUNT_VALID;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because user_name is the primary key, a second insert with the same name fails. This is
        // why callers check isAccountPresent first.
        db.execSQL("CREATE TABLE " + TABLE + " (user_name TEXT PRIMARY KEY, user_password TEXT, user_id TEXT,"
                + " auto_login INTEGER, is_valid INTEGER, last_login_time INTEGER)");
    }

    /**
     * Only version 1 exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList<SDK_ACCOUNT> getAllValidAccounts() {
        ArrayList<SDK_ACCOUNT> list = new ArrayList<SDK_ACCOUNT>();
        // last_login_time is used only for ordering and is not copied into SDK_ACCOUNT.
        Cursor c = getReadableDatabase().query(TABLE, null, "is_valid = ?",
                new String[]{String.valueOf(AccountHelper.ACCOUNT_VALID)}, null, null, "last_login_time DESC");
        while (c.moveToNext()) {
            SDK_ACCOUNT a = new SDK_ACCOUNT();
            a.user_name = c.getString(c.getColumnIndexOrThrow("user_name"));
            a.user_password = c.getString(c.getColumnIndexOrThrow("user_password"));
            a.user_id = c.getString(c.getColumnIndexOrThrow("user_id"));
            a.auto_login = c.getInt(c.getColumnIndexOrThrow("auto_login"));
            a.is_valid = c.getInt(c.getColumnIndexOrThrow("is_valid"));
            list.add(a);
        }
        c.close();
        return list;
    }

    public synchronized boolean isAccountPresent(SDK_ACCOUNT account) {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"user_name"}, "user_name = ?",
                new String[]{account.user_name}, null, null, null);
        // moveToFirst is true exactly when at least one row matched.
        boolean present = c.moveToFirst();
        c.close();
        return present;
    }

    private ContentValues values(SDK_ACCOUNT account) {
        ContentValues v = new ContentValues();
        v.put("user_password", account.user_password);
        // Leaving user_id out means an update keeps the stored id and an insert leaves it NULL.
        if (account.user_id != null) {
            v.put("user_id", account.user_id);
        }
        v.put("auto_login", account.auto_login);
        v.put("is_valid", account.is_valid);
        // Each insert or update stamps the current time, so the account just saved sorts first in
        // getAllValidAccounts.
        v.put("last_login_time", System.currentTimeMillis());
        return v;
    }

    public synchronized void insertNewAccount(SDK_ACCOUNT account) {
        ContentValues v = values(account);
        // The name is added only for inserts; an update finds the row by name in its where clause.
        v.put("user_name", account.user_name);
        getWritableDatabase().insert(TABLE, null, v);
    }

    /** Updates the stored row of that name; a null user id keeps the stored one. */
    public synchronized void updateAccount(SDK_ACCOUNT account) {
        getWritableDatabase().update(TABLE, values(account), "user_name = ?", new String[]{account.user_name});
    }

    public synchronized void setAccountInvalid(String userName) {
        ContentValues v = new ContentValues();
        // 0 differs from ACCOUNT_VALID, so the row drops out of getAllValidAccounts but stays in
        // the table.
        v.put("is_valid", 0);
        getWritableDatabase().update(TABLE, v, "user_name = ?", new String[]{userName});
    }
}
