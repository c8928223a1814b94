/*
 * Keeps process-wide static state that any caller can read or overwrite, such as flags, user
 * names, passwords, a role map and a login callback. It also adds helpers for storage paths and
 * file reading. The file name set by setMacFile feeds getMacFile, whose result is relative to the
 * external storage root and suits getFileMess as its dir argument. Nothing here is synchronized,
 * so each field holds whatever the last writer set.
 */
package cn.drabeto.sdk.utils;

import android.content.Context;
import android.os.Environment;

import cn.drabeto.sdk.login.QdLoginCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

public class CommMessage {

    private static String deviceMacFile = "signalmess.log";
    private static String cmCert = "";
    /** 从其他页面回到登录页 */
    public static boolean sifReturnLoginView = false;
    public static boolean sifRealReturnLoginView = false;

    /** 当前处于登陆页面 */
    public static boolean sifLoginViewNow = false;
    public static String sFindCode;
    public static String sFindUser;
    public static String sFindPass;
    public static String currentUserName = "";
    public static String currentPassword = "";

    public static String currentRealmainUserName = "";
    public static String currentRealmainPassword = "";
    public static boolean sBindAndReal = false;
    private static String realType = "";
    private static final String DOC_DIR = "/Android/data/code/systemMess/";
    public static boolean isChangingAccount = true;

    public static HashMap<String, String> mapRoleInformation = new HashMap<String, String>();

    public static QdLoginCallback sLoginCallback;


    public static boolean canAutoLogin = true;  //启动服自动登陆次数限制

    /**
     * One-shot gate: the first call returns true and clears canAutoLogin, and every later call
     * returns false until something sets the field back to true.
     */
    public static boolean getcanAutoLogin(){
        if(canAutoLogin){
            canAutoLogin = false;
            return true;
        }
        return false;
    }

    public static boolean havedlogin = false;

    public static boolean isHavedlogin() {
        return havedlogin;
    }

    public static void setMacFile(String mac) {
        // A null or empty mac keeps the current file name; e.g. "ab12" makes it
        // "ab12_signalmess.log".
        if (mac != null && !mac.equals("")) {
            deviceMacFile = mac + "_signalmess.log";
        }
    }

    public static  String getMacFile() {
        // Prefixes DOC_DIR, giving DOC_DIR + "ab12_signalmess.log" after the example above; the
        // fallback name applies only when the field is null or empty.
        return (deviceMacFile != null && !deviceMacFile.equals("")) ?  DOC_DIR + deviceMacFile : DOC_DIR + "signalmess.log";
    }

    public static void setRealType(String type) {
        realType = type;
    }
    public static String getRealType() {
        // Maps null to "", so callers can compare the result without a null check.
        return realType == null ? "" : realType;
    }


    public static void setCmCert(String cmCerts) {
        cmCert = cmCerts;
    }

    public static String getCmCert() {
        return cmCert;
    }

    public static String getFileMess(String dir, String str) {
        // dir is appended straight to the storage root path, so it needs its own leading slash, as
        // DOC_DIR has.
        File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + dir);
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, so "a" and "b" on two lines read back as "ab".
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            str = sb.toString();
            br.close();
        } catch (Exception e) {
            // On any failure, such as a missing file, the str argument is returned unchanged,
            // which lets the caller pass a default.
            e.printStackTrace();
        }
        return str;
    }

    public static String GetSdcardRootPath(Context context) {
        if (context == null) {
            return "";
        }

        String path = "";
        String state = Environment.getExternalStorageState();
        // Read-only media still counts as mounted here and uses the external files dir; only other
        // states fall back to internal storage.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File file = context.getExternalFilesDir(null);
            if(file == null) {
                path = "";
            }else {
                path = file.getAbsolutePath();
                // A trailing slash is ensured so callers can append a file name directly; a null
                // context or directory gives "".
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
            }
        } else {
            // 获取内部存储目录
            File file = context.getFilesDir();
            if(file == null) {
                path = "";
            }else {
                path = file.getAbsolutePath();
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
            }

        }
        return path;
    }
}
