/*
 * Builds a URL-encoded form from the map, posts it and returns the body read as UTF-8. Any
 * exception, including a timeout, and any status other than 200 gives "".
 */
package cn.drabeto.sdk.login.utils;

import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.entity.GuildBaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a request map as a form to the platform server named by the API_URL setting.
 */
public class HttpReq {
    public static final String API_PATH = "/sdk/api";

    /** The response body, or "" when the network or the server fails. */
    public static String doGuildRequest(Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Puts an ampersand only between pairs: a map of a to 1 and b to "x y" becomes
                // a=1&b=x+y, in the map's iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            // The server address comes from the API_URL setting of GuildBaseInfo, followed by the
            // fixed path.
            URL url = new URL(GuildBaseInfo.getInstance().getMetaUrl("API_URL") + API_PATH);
            conn = (HttpURLConnection) url.openConnection();
            // Allows 10 seconds each for connecting and for reading; a timeout throws and lands in
            // the catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Every status except 200, other 2xx codes included, is treated as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.print_red("doGuildRequest ", e.toString());
            return "";
        } finally {
            // The finally block disconnects on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
