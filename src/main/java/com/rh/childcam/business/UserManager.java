package com.rh.childcam.business;

import com.rh.childcam.business.net.ReqBeans.LoginWxReq;
import com.rh.childcam.business.net.RspBeans.LoginRsp;
import com.rh.childcam.business.net.frame.CloudAPI;
import com.rh.childcam.business.net.frame.OnResultCallback;
import com.selnelor.cameralib.common.OnCallback;

/**
 * Logs in to the app server and keeps the session of the signed-in user.
 */
public class UserManager {
    private static UserManager instance;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public LoginRsp loginRsp;

    /**
     * The callback gets 1 and the session on success; otherwise the server's code, or -1 when the
     * server could not be reached, and no session.
     */
    public void login(LoginWxReq req, final OnCallback<LoginRsp> callback) {
        CloudAPI.request(CloudAPI.CMD_LOGIN_WX, req, new LoginRsp(), new OnResultCallback<LoginRsp>() {
            @Override
            public void onSuccess(LoginRsp result) {
                loginRsp = result;
                callback.onCallback(result != null ? 1 : 0, null, result);
            }

            @Override
            public void onError(int errCode, Exception e) {
                callback.onCallback(errCode, e != null ? e.getMessage() : null, null);
            }
        });
    }
}
