package com.rh.childcam.business.net.RspBeans;

/**
 * App-server login reply (the "data" object of the reply), kept by UserManager as the session.
 */
public class LoginRsp {
    public String token;
    public String openid;
    public String nickname;
    public String avatarurl;
}
