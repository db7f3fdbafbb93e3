package com.rh.childcam.business.net.ReqBeans;

/**
 * App-server login with a WeChat account.
 */
public class LoginWxReq {
    public String token;
    public String wx_openid;
    public String wx_nickname;
    public String wx_avatarurl;
}
