/*
 * Finds and keeps identifiers for the app. getIMSI and getProjectId check several stores in a
 * fixed order, and a value found in one store is copied into the others, so later calls find it in
 * the first store checked. New-format values pass through SE's encrypt and decrypt calls on their
 * way into files (saveContentToFile, getContentFromFile) and into the "ndq" SharedPreferences as
 * Base64 (saveContentToXML, getContentFromXML). Old-format values from files and the "dq"
 * preferences are read with decode_old. The class also has an MD5 hex helper and canGoing, a
 * two-second gate whose static ts is shared by all callers.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DevUtil {

    /**
     * getAccountFromSDcard_old uses only the file name from this path, and resolves it inside the
     * fancy directory of external storage.
     */
    public static final String OLD_ACCOUNT_PASSWORD_FILE = "/Android/data/code/fancy/ZM.DAT";
    /**
     * Key under which getIMSI caches the IMSI in the "ndq" preferences.
     */
    private static final String IMSI = "imsi";
    private static final String XML_IMSI = "dq";
    private static final String PROJECT_ID = "projectID";
    /**
     * encode_old adds these key bytes cyclically and decode_old subtracts them, so changing the
     * key makes existing old-format data undecodable.
     */
    private static final String KEY = "www.vendor.example";
    private static final String KEY_DOU_ID = "di";
    /**
     * Relative path that getIMSIFromFile_old resolves under the app's files directory.
     */
    private static final String IMSI_FILE = "/Android/data/code/DQ.DAT";
    private static final String XML_DOUWAN_DQ = "dq";
    /**
     * Matches each run of decimal digits; decode_old uses it to pull the numbers out of "%n%n..."
     * text.
     */
    private static final Pattern PATTERN = Pattern.compile("\\d+");
    /**
     * Time in ms of the last call canGoing let through; it starts at 0, so the first call passes.
     */
    public static long ts=0l;

    //  获取imsi 优先存储在手机存储目录，
    public static String getIMSI(Context context) {

        // The file under the internal files directory wins: if it is non-empty and readable, its
        // value is copied into the preferences and returned. Otherwise the preference value is
        // used, and a non-empty one is written back to the file so the next call finds it there.
        // Returns null when neither store has a value.
        String imsi = null;
        String filePath = context.getFilesDir() + "/Android/data/code/NDQ.DAT";
        File fileIMSI = new File(filePath);
        if (fileIMSI != null && fileIMSI.exists() && fileIMSI.length() > 0) {
            imsi = getContentFromFile(filePath);
            if (imsi != null) {
                Logger.print_red("Get imsi From sdcard new file -> imsi = " + imsi);
                saveContentToXML(context, IMSI, imsi);
                return imsi;
            }
        }
        imsi = getContentFromXML(context, IMSI);
        if (imsi != null && !"".equals(imsi)) {
            //保存为file
            saveContentToFile(imsi, filePath);
        }
        return imsi;
    }

    /**
     * Decrypts size bytes of data starting at index, using AES with the fixed ASCII key and the
     * provider's default mode and padding for "AES", and decodes the result as UTF-8. Null or
     * empty data, or any failure, gives an empty string instead of an exception.
     */
    public static String decryptAsset(byte[] data, int index, int size) {
        String str = "";
        if (data == null || data.length <= 0)
            return str;
        try {
            byte[] raw = "YOUR_AES_KEY_16B".getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(data, index, size);
            str = new String(decrypted, "utf-8");
            if ("".equals(str))
                str = "";
        } catch (Exception ex) {
            ex.printStackTrace();
            str = "";
        }
        return str;
    }

    public static String getProjectIdFromAssetsFile(Context context) {
        String projectId = "";
        // Only the first read, at most 2048 bytes, is decrypted. A missing asset makes open throw,
        // which returns "".
        try (InputStream in = context.getAssets().open("cpid.t")) {
            byte[] buffer;
            if (in != null) {
                buffer = new byte[2048];
                int len = in.read(buffer);
                if (len <= 0)
                    return projectId;
                projectId = decryptAsset(buffer, 0, len);
                if (projectId == null || "".equals(projectId))
                    projectId = "";
                Logger.print_red("Find Project Id in Assets File = " + projectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return projectId;
    }

    public static String getProjectIdFromManifestFile(Context context) {
        ApplicationInfo appInfo;
        String projectId = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // A numeric meta-data value is stored as an int, so when no string is found the int is
            // tried; a present bundle without the key gives "0". A null metaData bundle throws,
            // and the catch returns "".
            projectId = bundle.getString("PROJECT_ID");
            if (projectId == null || "".equals(projectId)) {
                int id = bundle.getInt("PROJECT_ID");
                projectId = "" + id;
            }
            Logger.print_red("Find Project Id in Manifest File = " + projectId);
        } catch (Exception e) {
            Logger.print_red("metadata exception");
            return "";
        }
        return projectId;
    }

    /**
     * 1.先从assets文件读取，没有则从manifest的meta-data读取
     * 2.sdcard挂载时，优先使用sdcard上的新文件，其次是老版本文件
     * 3.再从xml文件读取，若为空，则检测老版本的xml
     *
     * @param context
     * @return 项目id
     */
    public static String getProjectId(Context context) {
        // The assets or manifest id is only a fallback: an id already stored in a file or in the
        // preferences takes precedence, and this one is saved only when nothing is stored.
        String projectId = "";
        projectId = getProjectIdFromAssetsFile(context);
        if (projectId == null || "".equals(projectId)) {
            projectId = getProjectIdFromManifestFile(context);
            if (projectId == null || "".equals(projectId))
                projectId = "";
        }
        // The path stays empty when storage is unmounted; each later use of it sits behind the
        // same mounted check.
        String ndidPath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ndidPath = Environment.getExternalStorageDirectory() + "/Android/data/code/" + context.getPackageName() + "/NDID.DAT";
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //如果存在新的文件，或者新xml，则直接获取
            File file = new File(ndidPath);
            if (file != null && file.exists() && file.length() > 0) {
                //存储路径的文件存在且有数据
                String fileId = getContentFromFile(ndidPath);
                // A file that exists but cannot be read returns null, so the search falls through
                // to the old file and the preferences instead of stopping here.
                if (fileId != null) {
                    Logger.print_red("Get Project Id From new sdcard File - project id = " + fileId);
                    saveContentToXML(context, PROJECT_ID, fileId);
                    return fileId;
                }
            }
            //检测老版本文件是否存在
            String oldId = getDouIdFromFile_old(context);
            if (oldId != null && !oldId.equals("")) {
                // The leading minus marks ids migrated from the old format: an old value "123 "
                // becomes "-123" and is saved to both the preferences and NDID.DAT, so later calls
                // are answered from the new file.
                oldId = "-" + oldId.trim();
                Logger.print_red("Get Project Id From Vendor old sdcard File -> project id = " + oldId);
                saveContentToXML(context, PROJECT_ID, oldId);
                //保存为file
                saveContentToFile(oldId, ndidPath);
                return oldId;
            }
        }
        //检测新的xml
        String xmlId = getContentFromXML(context, PROJECT_ID);
        // The new preferences come next. When they are empty, the old "dq" preferences are tried
        // (again with a minus prefix); failing that, the fallback id from the start is stored.
        if (xmlId != null && !"".equals(xmlId))
            Logger.print_red("Get Project Id From new XML File -> project id = " + xmlId);
        else {
            //检测老版本XML
            String oldXmlId = getDouIdFromXML_old(context);
            if (oldXmlId != null && !"".equals(oldXmlId)) {
                projectId = "-" + oldXmlId.trim();
                Logger.print_red("Get Project Id From old XML File -> project id = " + projectId);
            }
            // Nothing is stored when projectId is empty, because saveContentToXML skips empty
            // values; the method then returns "".
            saveContentToXML(context, PROJECT_ID, projectId);
            xmlId = projectId;
        }
        //保存为file , 不管是否存在，都覆盖写一次
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // NDID.DAT is overwritten with the chosen id on every pass, so the file ends up
            // matching the preferences.
            saveContentToFile(xmlId, ndidPath);
        }
        return xmlId;
    }

    /**
     * Returns null when the file is missing, is empty, or cannot be read. It reads a single chunk
     * of at most 2048 bytes, passes it through SE's decrypt call and decodes the result as UTF-8.
     */
    public static String getContentFromFile(String path) {
        byte[] input;
        File file = new File(path);
        if (!file.exists()) return null;
        input = new byte[2048];
        String content = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            int length = fileInputStream.read(input, 0, 2048);
            if (length > 0) {
                byte[] nbytes = SE.getInstance().decrypt(input, 0, length);
                content = new String(nbytes, "utf-8");
            }
            fileInputStream.close();
        } catch (Exception e) {
            Logger.print_red("getContentFromFile(...) - ", e.getLocalizedMessage());
            return null;
        }
        return content;
    }

    /**
     * Returns false without writing when StringUtils.isEmpty rejects the content. Otherwise the
     * UTF-8 bytes, passed through SE's encrypt call, replace any existing file after the parent
     * directories are created. On failure the partial file is deleted, so readers find no file
     * rather than a broken one.
     */
    public static boolean saveContentToFile(String content, String path) {
        if (StringUtils.isEmpty(content)) return false;
        File file = new File(path);
        boolean result = false;
        try {
            byte[] buf = content.getBytes("utf-8");
            byte[] nbuf = SE.getInstance().encrypt(buf);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(nbuf);
            fos.flush();
            fos.close();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
            result = false;
        }
        return result;

    }

    /**
     * Stores the value as Base64 of SE's encrypt output in the private "ndq" preferences, using
     * commit so the write is done before returning. Values rejected by StringUtils.isEmpty are
     * skipped, so this method never clears an entry.
     */
    public static void saveContentToXML(Context context, String key, String value) {
        if (StringUtils.isEmpty(value)) return;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("ndq", Context.MODE_PRIVATE);
        try {
            byte[] bytes = value.getBytes("utf-8");
            bytes = SE.getInstance().encrypt(bytes);
            sharedPreferences.edit().putString(key, Base64.encodeToString(bytes, Base64.DEFAULT)).commit();
        } catch (Exception ex) {
            Logger.print_red("saveContentToXML(...) - ", ex.getLocalizedMessage());
        }

    }

    /**
     * A missing key gives null. If Base64 decoding or the decrypt call throws, the raw stored
     * string is returned unchanged rather than null.
     */
    public static String getContentFromXML(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ndq", Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, null);
        if (value == null) return null;
        try {
            byte[] nbuf = Base64.decode(value, Base64.DEFAULT);
            nbuf = SE.getInstance().decrypt(nbuf, 0, nbuf.length);
            value = new String(nbuf, "utf-8");
        } catch (Exception e) {
            Logger.print_red("getContentFromXML(...) - ", e.getLocalizedMessage());
        }
        return value;
    }

    /**
     * Writes each UTF-8 byte as "%" followed by the decimal sum of its unsigned value and the key
     * byte at the same index modulo the key length. For example, data byte 65 with key byte 100
     * becomes "%165". Sums range from 0 to 510, which is why they are kept as text.
     */
    public static String encode_old(String data) {
        try {
            byte[] buf = data.getBytes("utf-8");
            byte[] key = KEY.getBytes();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buf.length; i++)
                sb.append("%" + ((buf[i] & 255) + (key[i % key.length] & 255)));
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Inverts encode_old: each digit run is one number, and the key byte at the same index is
     * subtracted, so "%165" with key byte 100 gives back 65. Null, empty or digit-free input, or a
     * digit run too long for an int, returns the input unchanged.
     */
    public static String decode_old(String data) {
        if (data == null || data.length() == 0)
            return data;
        Matcher m = PATTERN.matcher(data);
        List<Integer> arr = new ArrayList<Integer>();
        while (m.find()) {
            try {
                arr.add(Integer.valueOf(m.group()));
            } catch (Exception ex) {
                ex.printStackTrace();
                return data;
            }

        }
        if (arr.size() > 0) {
            try {
                byte[] buffer = new byte[arr.size()];
                byte[] key = KEY.getBytes();
                for (int i = 0; i < buffer.length; i++)
                    buffer[i] = (byte) (arr.get(i) - (key[i % key.length] & 255));
                return new String(buffer, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns null when storage is unmounted, the file is missing or empty, or the decoded text
     * does not split on "||" into exactly two parts. Otherwise the pair holds the text before and
     * after the separator.
     */
    public static Pair<String, String> getAccountFromSDcard_old() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/code/fancy");
        File accountFile = new File(file, OLD_ACCOUNT_PASSWORD_FILE.substring(25, 31));
        if (!accountFile.exists()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(accountFile);
            int size = (int) accountFile.length();
            if (size == 0)
                return null;
            byte[] buffer = new byte[size];
            in.read(buffer);
            String data = decode_old(new String(buffer));
            String[] result = data.split("\\|\\|");
            if (result != null && result.length == 2) {
                return new Pair<String, String>(result[0], result[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes the first line of the per-package DID.DAT on external storage. Returns null when
     * storage is unmounted, the file is missing or empty, or reading throws.
     */
    public static String getDouIdFromFile_old(Context context) {
        String id = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/code/" + context.getPackageName() + "/DID.DAT");
            if (file.exists()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    String line = br.readLine();
                    if (line != null) {
                        id = decode_old(line);
                    }
                } catch (Exception e) {
                    Logger.print_red(" getDouIdFromFile(...) - ", e.getLocalizedMessage());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return id;
    }

    public static String getDouIdFromXML_old(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(XML_DOUWAN_DQ, Context.MODE_PRIVATE);
        String id = sharedPreferences.getString(KEY_DOU_ID, null);
        if (id == null || "".equals(id))
            return null;
        return decode_old(id);

    }

    /**
     * Same steps as getDouIdFromFile_old, but reads IMSI_FILE under the internal files directory,
     * so there is no storage-mounted check.
     */
    public static String getIMSIFromFile_old(Context context) {
        String imsi = null;
        File file = new File(context.getFilesDir(), IMSI_FILE);
        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = br.readLine();
                if (line != null) {
                    imsi = decode_old(line);
                }
            } catch (Exception e) {
                Logger.print_red(" getIMSIFromFile(...) - ", e.getLocalizedMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return imsi;
    }

    public static String getIMSIFromXML_old(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(XML_DOUWAN_DQ, Context.MODE_PRIVATE);
        String imsi = sharedPreferences.getString("i", null);
        // A missing "i" entry passes null to decode_old, which returns it unchanged, so the result
        // is null.
        return decode_old(imsi);
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. Each byte is padded to
     * two digits, so 0x0a becomes "0a"; any exception gives "".
     */
    public static String md5Encode(String str) {
        if (str == null && "".equals(str)) return "";
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] md5bytes = md5.digest(str.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < md5bytes.length; i++) {
                int val = md5bytes[i] & 0xff;
                if (val < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(val));
            }
            str = sb.toString();
        } catch (Exception e) {
            str = "";
        }
        return str;
    }

    /**
     * 判断是否超过2s
     */
    public static boolean canGoing() {
        // Passes only when more than 2000 ms have gone by since the last call that passed.
        // Rejected calls leave ts alone: after a pass at 10000, a call at 11500 fails and one at
        // 12001 passes.
        long cts = System.currentTimeMillis();
        Logger.print_red("ts=" + ts + ",cts=" + cts);
        if (cts - ts > 2000l) {
            ts = cts;
            return true;
        }
        return false;
    }
}
