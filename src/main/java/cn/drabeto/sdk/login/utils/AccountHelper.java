/*
 * Every call reads or rewrites the whole account file. read parses the file into Local_Account
 * objects, write serialises the full list back, and updateLocalAccounts does a read-modify-write
 * while holding the class lock that read and write also take. Failures in either direction are
 * only logged, so a missing or unreadable file reads as an empty list.
 */
package cn.drabeto.sdk.login.utils;

import android.os.Environment;
import android.util.Pair;

import cn.drabeto.sdk.common.utils.DevUtil;
import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.SE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device-wide list of accounts, kept encrypted on shared storage so that every game with this
 * SDK sees it. Oldest login first.
 */
public class AccountHelper {
    public static final int ACCOUNT_VALID = 1;
    /**
     * Resolved against the external storage root in file(), not against an app-private directory.
     */
    static final String ACCOUNTS_FILE = "/Android/data/code/fancy/ACCTS.DAT";

    public static class Local_Account {
        public String username;
        public String password;
        /**
         * Any other value, such as the 0 that LoginView writes on delete, hides the account while
         * keeping it in the file.
         */
        public int isValid = ACCOUNT_VALID;
        /**
         * Defaults to the creation time, so a freshly built account sorts last, as the newest, in
         * updateLocalAccounts.
         */
        public long last_login_time = System.currentTimeMillis();

        public Local_Account() {
        }

        public Local_Account(String username, String password, int isValid) {
            this.username = username;
            this.password = password;
            this.isValid = isValid;
        }

        public Local_Account(String username, String password, int isValid, long lastLoginTime) {
            this(username, password, isValid);
            this.last_login_time = lastLoginTime;
        }
    }

    private static File file() {
        return new File(Environment.getExternalStorageDirectory(), ACCOUNTS_FILE);
    }

    /**
     * Static synchronized, so it shares the class lock with write and updateLocalAccounts;
     * updateLocalAccounts can call it while already holding the lock.
     */
    private static synchronized ArrayList<Local_Account> read() {
        ArrayList<Local_Account> list = new ArrayList<Local_Account>();
        File f = file();
        if (!f.exists()) {
            return list;
        }
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop stops when read returns -1 at end of file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            // The bytes go through SE and are read as UTF-8 JSON. An entry that lacks one of the
            // keys u, p, v or t throws: the entries before it are kept and the rest are dropped.
            JSONArray arr = new JSONArray(new String(SE.getInstance().decrypt(data, 0, data.length), "utf-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new Local_Account(o.getString("u"), o.getString("p"), o.getInt("v"), o.getLong("t")));
            }
        } catch (Exception e) {
            Logger.print_red("read local accounts ", e.toString());
        }
        return list;
    }

    private static synchronized void write(ArrayList<Local_Account> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Local_Account a : list) {
                arr.put(new JSONObject().put("u", a.username).put("p", a.password)
                        .put("v", a.isValid).put("t", a.last_login_time));
            }
            File f = file();
            // Creates the directory chain on the first write.
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(SE.getInstance().encrypt(arr.toString().getBytes("utf-8")));
            out.close();
        } catch (Exception e) {
            Logger.print_red("write local accounts ", e.toString());
        }
    }

    /** Adds the account, or replaces the stored one of the same name. */
    public static synchronized void updateLocalAccounts(Local_Account account) {
        if (account == null || account.username == null) {
            return;
        }
        ArrayList<Local_Account> list = read();
        // Walks backwards so each removal leaves the unvisited indices unchanged; every stored
        // entry with the name is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (account.username.equals(list.get(i).username)) {
                list.remove(i);
            }
        }
        list.add(account);
        // Sorts ascending by time: times 100, 300 and 200 end up as 100, 200, 300, so the last
        // element is the latest login, which LoginView reads with get(size - 1).
        Collections.sort(list, new Comparator<Local_Account>() {
            @Override
            public int compare(Local_Account a, Local_Account b) {
                return Long.compare(a.last_login_time, b.last_login_time);
            }
        });
        write(list);
    }

    /**
     * Builds a fresh list from the file on each call; with validOnly false, hidden accounts are
     * included.
     */
    public static ArrayList<Local_Account> getLocalAccountsAsArrayList(boolean validOnly) {
        ArrayList<Local_Account> list = read();
        if (validOnly) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).isValid != ACCOUNT_VALID) {
                    list.remove(i);
                }
            }
        }
        return list;
    }

    /** The account the old SDK left on storage, or an empty one. */
    public static Local_Account getLastestLoginAccountFromOldSdk() {
        Pair<String, String> old = DevUtil.getAccountFromSDcard_old();
        if (old == null) {
            // An empty account has null name and password; LoginView checks both with
            // TextUtils.isEmpty before using them.
            return new Local_Account();
        }
        return new Local_Account(old.first, old.second, ACCOUNT_VALID);
    }
}
