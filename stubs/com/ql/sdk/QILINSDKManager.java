// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ql.sdk.bean.OtderBean;
import com.ql.sdk.net.QILINHttpCliecnt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class QILINSDKManager {

    private static final QILINSDKManager INSTANCE = new QILINSDKManager();

    private QILINSDKManager() {
    }

    public static QILINSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the order as a form to the URL in the "QLJH_ORDER_URL" meta-data, on a background
     * thread. The listener is called on the main thread: onSucc with the body on HTTP 200,
     * otherwise onFail with a short message.
     */
    public void complexOtder(Activity activity, OtderBean bean, QILINHttpCliecnt.AyHttpListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        String orderUrl = null;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                orderUrl = metaData.getString("QLJH_ORDER_URL");
            }
        } catch (Exception e) {
            orderUrl = null;
        }
        if (orderUrl == null || orderUrl.isEmpty()) {
            handler.post(() -> listener.onFail("no order url"));
            return;
        }

        final String url = orderUrl;
        final String form = "amount=" + enc(bean.amount)
                + "&attach=" + enc(bean.attach)
                + "&appid=" + bean.appid
                + "&gameid=" + bean.gameid
                + "&roleid=" + enc(bean.roleid)
                + "&serverid=" + enc(bean.serverid)
                + "&ext=" + enc(bean.ext)
                + "&third_userid=" + enc(bean.third_userid)
                + "&imeil=" + enc(bean.imeil)
                + "&prefix=" + enc(bean.prefix);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] data = form.getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
                final int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    handler.post(() -> listener.onFail("HTTP " + code));
                    return;
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) != -1) {
                        buf.write(b, 0, n);
                    }
                }
                final String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                handler.post(() -> listener.onSucc(body));
            } catch (final Exception e) {
                handler.post(() -> listener.onFail("网络错误: " + e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
