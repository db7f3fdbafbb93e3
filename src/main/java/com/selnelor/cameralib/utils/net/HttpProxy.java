/*
 * Sends HTTP GET requests through one shared client and reduces each reply to a simple value.
 * doHttpGetForContent is the core: it runs the request, lets HttpResult.parse read the status,
 * body and JSON, and turns any exception into status HTTP_EXCEPTION with the exception text as
 * content, so it throws no exceptions. The other helpers call it directly or through
 * doForStringByKey, which flattens the JSON with StringParser.getJsonValueMap and picks one key,
 * and they map missing or bad replies to -1, false or null.
 */
package com.selnelor.cameralib.utils.net;

import android.net.http.AndroidHttpClient;

import com.selnelor.cameralib.utils.StringParser;
import com.selnelor.dashcam.utils.LogAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Realize HTTP communication
 */
public class HttpProxy {
    private static final String TAG = "HttpProxy";

    /**
     * Created once in the static block; both request methods go through this one client.
     */
    private static HttpClient httpClient = null;


    static {
        httpClient = AndroidHttpClient.newInstance("HiCamera");

        // Connect and socket-read timeouts are both 10000 ms, so a silent host ends in the
        // HTTP_EXCEPTION path after about ten seconds.
        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpClient.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, 10000);
    }

    /**
     * Reads status and body itself rather than through HttpResult.parse, so code and dataJso stay
     * unset.
     */
    public static HttpResult doHttpGetForContentOld(String url) {
        HttpResult result = new HttpResult();
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response;
        try {
            LogAgent.d(TAG, "try url = " + url);
            response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            result.statusCode = response.getStatusLine().getStatusCode();
            result.content = EntityUtils.toString(entity);
            LogAgent.d(TAG, "statusCode = " + result.statusCode);
            LogAgent.d(TAG, "content = " + result.content);
            entity.consumeContent();
        } catch (Exception e) {
            result.statusCode = HttpResult.HTTP_EXCEPTION;
            LogAgent.d(TAG, "Exception result.statusCode = " + result.statusCode);
            result.content = e.toString();
            e.printStackTrace();
        }

        return result;
    }

    public static HttpResult doHttpGetForContent(String url) {
        HttpResult result = new HttpResult();
        HttpGet httpGet = new HttpGet(url);
        try {
            LogAgent.d(TAG, "try url = " + url);
            HttpResponse response = httpClient.execute(httpGet);
            result.parse(response);
            LogAgent.d(TAG, "doHttpGetForContent result: " + result.toString());
        } catch (Exception e) {
            result.statusCode = HttpResult.HTTP_EXCEPTION;
            LogAgent.d(TAG, "Exception result.statusCode = " + result.statusCode);
            result.content = e.toString();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 when the body contains Success; else, if it contains SvrFuncResult, characters 15
     * to 19 are parsed as the number to return; any other body, a non-200 status or an unparsable
     * number gives -1.
     */
    public static int doForSuccess(String url) {
        int ret = -1;
        HttpResult result = doHttpGetForContent(url);

        if (result.statusCode == HttpStatus.SC_OK && result.content != null) {
            if (result.content.contains("Success")) {
                ret = 0;
            } else if (result.content.contains("SvrFuncResult")) {
                String codeText = result.content.substring(15, 20);
                try {
                    ret = Integer.parseInt(codeText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        LogAgent.d(TAG, "doForSuccess value = " + ret + " url: " + url);
        return ret;
    }

    /**
     * Judges only the JSON code via isSucc, not the HTTP status: 0 on success, 1 otherwise,
     * including a failed request where code keeps its default of 0.
     */
    public static int doForSuccessCC(String url) {
        int ret = 1;
        HttpResult result = doHttpGetForContent(url);
        if (result.isSucc()) {
            ret = 0;
        }
        return ret;
    }

    /**
     * The value key maps 1 and ON to true; 0, OFF, other text, a missing key or a failed request
     * give false.
     */
    public static Boolean doForBoolean(String url) {
        Boolean ret = false;
        String strValue = doForStringByKey(url, "value");
        if (strValue == null) {
            return ret;
        }

        switch (strValue) {
            case "1":
            case "ON":
                ret = true;
                break;
            case "0":
            case "OFF":
                ret = false;
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Fills the caller's map from the JSON body as a side effect and returns 0 only on status 200
     * with getJsonValueMap returning a positive count, otherwise -1.
     */
    public static int doForMap(String url, Map<String, String> map)

    {
        HttpResult result;
        int ret = 0;
        try {
            result = HttpProxy.doHttpGetForContent(url);

            if (result.statusCode == HttpStatus.SC_OK) {
                JSONObject jso = result.dataJso;
                int retMap = StringParser.getJsonValueMap(jso, map);
                LogAgent.d(TAG, "doformap content = " + result.content);

                if (retMap <= 0) {
                    ret = -1;
                }
            } else {
                ret = -1;
            }


        } catch (Exception e) {

            try {
                e.printStackTrace();

                ret = -1;
            } catch (Exception e1) {

                e1.printStackTrace();

                ret = -1;
            }
        }

        return ret;
    }

    /**
     * Returns the key's value as an int, with -1 for a failed request, missing key, non-numeric
     * text or any negative number, so "-5" also yields -1.
     */
    public static int doForIntByKey(String url, String key) {
        int retValue = -1;
        String strValue = doForStringByKey(url, key);
        LogAgent.d(TAG, "strValue = " + strValue);
        if (strValue == null) {
            return retValue;
        }

        try {
            retValue = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return retValue;
        }

        if (retValue < 0) {
            retValue = -1;
        }

        return retValue;
    }

    /**
     * OFF maps to 0; any other value loses its last three characters before parsing, so 5MIN
     * becomes 5.
     */
    public static int doForIntBySysDormantKey(String url, String key) {
        int retValue = -1;
        String strValue = doForStringByKey(url, key);
        if (strValue != null) {
            if (!strValue.equals("OFF")) {
                strValue = strValue.substring(0, strValue.length() - "MIN".length());
            } else {
                strValue = "0";
            }
        }
        LogAgent.d(TAG, "strValue = " + strValue);
        if (strValue == null) {
            return retValue;
        }

        try {
            retValue = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return retValue;
        }

        if (retValue < 0) {
            retValue = -1;
        }

        return retValue;
    }

    /**
     * True only when camchnl is 5; any other value, a missing key or a failed request gives false.
     */
    public static Boolean doForBooleanPlay(String url) {
        Boolean isTurn = false;
        String maMode = HttpProxy.doForStringByKey(url, "camchnl");
        if (maMode == null) {
            return isTurn;
        }

        switch (maMode) {
            case "5":
                isTurn = true;
                break;
            case "0":
                isTurn = false;
                break;
            default:
                isTurn = false;
                break;
        }
        return isTurn;
    }

    /**
     * Builds a fresh map from the reply's JSON on each call and returns the value under key, or
     * null when the status is not 200 or the key is absent.
     */
    public static String doForStringByKey(String url, String key) {
        String ret = null;
        HttpResult result;

        try {
            result = HttpProxy.doHttpGetForContent(url);
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        // dataJso is read only on status 200, because the exception path returns before parse and
        // leaves it null.
        if (result.statusCode == HttpStatus.SC_OK) {
            JSONObject jso = result.dataJso;

            Map<String, String> map = new HashMap<String, String>();
            StringParser.getJsonValueMap(jso, map);

            try {
                ret = map.get(key);
            } catch (Exception e) {
                e.printStackTrace();
                ret = "";
            }
        }
        return ret;
    }


}
