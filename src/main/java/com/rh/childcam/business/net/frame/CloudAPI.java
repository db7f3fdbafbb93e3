package com.rh.childcam.business.net.frame;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rh.childcam.main.AppContext;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the app server over HTTP and JSON.
 *
 * <p>Address: CLOUD_URL, taken from the system property cloud.url when it is set, else the default
 * below. Every request is {@code POST <CLOUD_URL>/api} with Content-Type application/json and a
 * body holding the request object's fields plus the command number, e.g.
 * {@code {"cmd":21,"versionNumber":"1.0","versionCode":"1"}}.
 *
 * <p>Reply: HTTP 200 with {@code {"code":1,"msg":"...","data":{...}}}. code 1 is success and data
 * is the reply object; a missing or null data gives a null result. Any other code gives onError
 * with that code and msg; a failed connection, another HTTP status or a body that is not such JSON
 * gives onError with -1.
 *
 * <p>Commands:
 * <ul>
 * <li>21 version check: versionNumber, versionCode (the installed version name and code) and
 * versionType; data, only when a newer version exists: versionUrl (the APK), versionFunction,
 * versionNumber, versionCode, condition ("2" forces the upgrade).</li>
 * <li>10 WeChat login: token, wx_openid, wx_nickname, wx_avatarurl; data is the session object.</li>
 * </ul>
 *
 * <p>Callbacks run on the main thread.
 */
public class CloudAPI {
    private static final String TAG = "CloudAPI";

    public static final int CMD_LOGIN_WX = 10;
    public static final int CMD_VERSION_CHECK = 21;

    private static final int CODE_SUCC = 1;

    public static String CLOUD_URL = System.getProperty("cloud.url", "http://203.0.113.10:8040");

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Sends cmd with the fields of req and hands the reply's data, read as rsp's class, to
     * callback.
     */
    public static <T> void request(final int cmd, final Object req, final T rsp,
                                   final OnResultCallback<T> callback) {
        AppContext.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String msg = null;
                T data = null;
                Exception error = null;
                try {
                    Gson gson = new Gson();
                    JsonObject body = req == null ? new JsonObject() : gson.toJsonTree(req).getAsJsonObject();
                    body.addProperty("cmd", cmd);
                    JsonObject reply = JsonParser.parseString(post(CLOUD_URL + "/api", body.toString())).getAsJsonObject();
                    code = reply.get("code").getAsInt();
                    JsonElement msgJson = reply.get("msg");
                    msg = msgJson == null || msgJson.isJsonNull() ? null : msgJson.getAsString();
                    JsonElement dataJson = reply.get("data");
                    if (code == CODE_SUCC && dataJson != null && !dataJson.isJsonNull()) {
                        @SuppressWarnings("unchecked")
                        Class<T> type = (Class<T>) rsp.getClass();
                        data = gson.fromJson(dataJson, type);
                    }
                } catch (Exception e) {
                    LogAgent.e(TAG, "request " + cmd + " failed", e);
                    code = -1;
                    error = e;
                }
                LogAgent.d(TAG, "request " + cmd + " code: " + code);
                deliver(callback, code, msg, data, error);
            }
        });
    }

    private static <T> void deliver(final OnResultCallback<T> callback, final int code, final String msg,
                                    final T data, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code == CODE_SUCC) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(code, error != null ? error : new Exception(msg));
                }
            }
        });
    }

    private static String post(String url, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = con.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + con.getResponseCode());
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }
}
