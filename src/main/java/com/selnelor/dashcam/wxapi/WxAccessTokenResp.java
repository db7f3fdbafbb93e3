/*
 * Holds a WeChat access-token reply. parse fills the four fields in order from a JSON string and
 * throws JSONException at the first missing or unconvertible key, leaving earlier fields set. The
 * fields are package-private and read directly by WXEntryActivity.
 */
package com.selnelor.dashcam.wxapi;

import org.json.JSONException;
import org.json.JSONObject;

public class WxAccessTokenResp {
    String accessToken;
    String openID;
    String refreshToken;
    long expires_in;

    public void parse(String str) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        accessToken = jsonObject.getString("access_token");
        openID = jsonObject.getString("openid");
        refreshToken = jsonObject.getString("refresh_token");
        expires_in = jsonObject.getLong("expires_in");
    }

    @Override
    public String toString() {
        return "WxAccessTokenResp{" +
                "accessToken='" + accessToken + '\'' +
                ", openID='" + openID + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expires_in=" + expires_in +
                '}';
    }
}
