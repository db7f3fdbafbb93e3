package com.rh.childcam.business.net.RspBeans;

/**
 * App-server login reply (the "data" object of the reply); the app reads none of its fields and
 * keeps it as the session.
 */
public class LoginRsp {
}
