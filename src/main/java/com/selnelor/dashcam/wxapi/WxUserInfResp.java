/*
 * Holds a WeChat profile reply; parse reads nickname, sex and headimgurl, taking sex through
 * toString so that either a JSON number or a numeric string gives the int.
 */
package com.selnelor.dashcam.wxapi;

import org.json.JSONException;
import org.json.JSONObject;

public class WxUserInfResp {

    String nickname;
    int sex;
    String headimgurl;


    public void parse(String userInf) throws JSONException {
        JSONObject jsonObject = new JSONObject(userInf);
        nickname = jsonObject.getString("nickname");
        sex = Integer.parseInt(jsonObject.get("sex").toString());
        headimgurl = jsonObject.getString("headimgurl");
    }
}
