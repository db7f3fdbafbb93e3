/*
 * Holds one HTTP reply: status and raw body, plus the integer code field and the JSON object
 * parsed from the body, where a code of 1 means success. It is filled by one of the parse methods
 * or by buildOnException, after which the public fields and isSucc are read.
 */
package com.selnelor.cameralib.utils.net;

import android.text.TextUtils;

import com.selnelor.dashcam.utils.LogAgent;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult {
    private static final String TAG = "HttpResult";
    public static final int HTTP_EXCEPTION = -1;
    public static final int HTTP_OK = 200;
    private static final String KEY_CODE = "code";
    private static final String KEY_DATA = "data";
    private static final int CODE_SUCC = 1;
    private static final int CODE_FAILURE_UNKNOW = -11;

    public int statusCode;
    public String content;

    public int code;
    public JSONObject dataJso;

    /**
     * Returns true only when the text is JSON whose code is 1; empty text sets code to
     * CODE_FAILURE_UNKNOW.
     */
    public boolean parse(String dataStr) {
        LogAgent.d(TAG, dataStr);
        if (TextUtils.isEmpty(dataStr)) {
            code = CODE_FAILURE_UNKNOW;
        } else {
            try {
                dataJso = new JSONObject(dataStr);
                code = dataJso.getInt("code");
                if (code == CODE_SUCC) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns true whenever the body is JSON with an integer code, whatever its value, so success
     * still needs isSucc; a body that is not such JSON leaves an empty dataJso and
     * CODE_FAILURE_UNKNOW.
     */
    public boolean parse(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        // The status is stored before the body is read, so it survives an IOException during the
        // read.
        statusCode = response.getStatusLine().getStatusCode();
        try {
            content = EntityUtils.toString(entity);
            entity.consumeContent();
            LogAgent.d(TAG, "content: " + content);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(content)) {
            code = CODE_FAILURE_UNKNOW;
        } else {
            try {
                dataJso = new JSONObject(content);
                code = dataJso.getInt("code");
                return true;
            } catch (JSONException e) {
                dataJso = new JSONObject();
                code = CODE_FAILURE_UNKNOW;
                e.printStackTrace();
            }
        }
        return false;
    }

    public void buildOnException() {
        statusCode = HTTP_EXCEPTION;
        content = "exception";
        dataJso = new JSONObject();
    }

    /**
     * A fresh object has code 0, which never counts as success.
     */
    public boolean isSucc() {
        return code == CODE_SUCC;
    }

    @Override
    public String toString() {
        return "HttpResult{" +
                "statusCode=" + statusCode +
                ", content='" + content + '\'' +
                ", code=" + code +
                ", dataJso=" + dataJso +
                '}';
    }
}
