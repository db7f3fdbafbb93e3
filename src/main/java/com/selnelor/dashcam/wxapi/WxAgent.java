/*
 * Talks to WeChat's OAuth endpoints over HTTP and keeps the latest token and profile replies. One
 * shared instance, created on the first getInstance call, holds wxAccessTokenResp and
 * wxUserInfResp. getAccessToken and getUserMesg overwrite those fields, init reloads the token
 * from DataManager and reset clears both fields. Each request runs on AppContext's async executor
 * with a fresh HttpClient and a 30 second connect timeout, and it reports back only through its
 * callback on that worker thread. A non-200 status, a read failure or a parse failure is reported
 * as error code 4.
 */
package com.selnelor.dashcam.wxapi;

import com.rh.childcam.business.DataManager;
import com.rh.childcam.business.net.RspBeans.LoginRsp;
import com.rh.childcam.business.net.frame.OnResultCallback;
import com.rh.childcam.main.AppContext;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WxAgent {
    public LoginRsp loginRsp;
    public boolean isValid;
    public int LOGIN_STATUS = 0;

    private static WxAgent instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static WxAgent getInstance() {
        if (instance == null) {
            instance = new WxAgent();
        }
        return instance;
    }

	public void init() {
        // Takes whatever token DataManager holds, which may be null, so isAccessTokenIsInvalid can
        // run before any getAccessToken call in this process.
        wxAccessTokenResp = DataManager.getInstance().wxAccessTokenResp;
    }

    public void reset() {
        // Clears in-memory state only; nothing stored through DataManager is touched here.
        wxAccessTokenResp = null;
        wxUserInfResp = null;
        loginRsp = null;
    }

    private static final String APPID = "YOUR_WX_APP_ID";
    private static final String SECRET = "YOUR_WX_APP_SECRET";

    /** WeChat's OAuth server: the system property wx.url when it is set. */
    public static String WX_URL = System.getProperty("wx.url", "https://api.weixin.qq.com");

    public WxAccessTokenResp wxAccessTokenResp;

    public WxUserInfResp wxUserInfResp;

    /**
     * Exchanges the auth code for a token. The method returns null at once, and the result arrives
     * only through onResultCallback.
     */
    public String getAccessToken(final String code,
                                 final OnResultCallback<WxAccessTokenResp> onResultCallback) {
        AppContext.getInstance().asyncExecute(new Runnable() {

            @Override
            public void run() {
                // The code is appended as given: code abc yields
                // .../sns/oauth2/access_token?appid=...&secret=...&code=abc&grant_type=authorization_code.
                String uriStr = WX_URL + "/sns/oauth2/access_token?appid=" + APPID +
                        "&secret=" + SECRET +
                        "&code=" + code + "&grant_type=authorization_code";
                URI uri = URI.create(uriStr);
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(uri);
                // Only the connection phase is bounded, to 30000 ms.
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);//超时设置
                try {
                    HttpResponse response = client.execute(request);//发送请求
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which leaves the JSON content
                        // unchanged.
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }

                        // The new object replaces the field before parsing, so a parse failure
                        // leaves a partly filled response stored while the caller gets error 4.
                        wxAccessTokenResp = new WxAccessTokenResp();
                        wxAccessTokenResp.parse(sb.toString().trim());

                        // The token is saved before the callback fires, so the success handler
                        // runs after it is stored.
                        DataManager.getInstance().saveWXToken(wxAccessTokenResp);

                        onResultCallback.onSuccess(wxAccessTokenResp);
                        return;
                    }
                    // This line is reached only for a non-200 status, and the body is not read.
                    onResultCallback.onError(4, null);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    onResultCallback.onError(4, null);
                } catch (IOException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } catch (JSONException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return after success, and releases
                    // the client's connections.
                    client.getConnectionManager().shutdown();
                }
            }
        });
        return null;
    }

    /**
     * Fetches the profile for the given token and openid. As in getAccessToken, the parsed reply
     * is stored in wxUserInfResp before the callback. A reply lacking nickname, sex or headimgurl
     * fails as error 4.
     */
    public void getUserMesg(final String access_token, final String openid,
                            final OnResultCallback onResultCallback) {
        AppContext.getInstance().asyncExecute(new Runnable() {

            @Override
            public void run() {
                String uriStr = WX_URL + "/sns/userinfo?access_token=" + access_token +
                        "&openid=" + openid;
                LogAgent.d("getUserMesg：" + openid);
                URI uri = URI.create(uriStr);
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(uri);
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);//超时设置
                try {
                    HttpResponse response = client.execute(request);//发送请求
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }

                        wxUserInfResp = new WxUserInfResp();
                        wxUserInfResp.parse(sb.toString().trim());

                        onResultCallback.onSuccess(wxUserInfResp);
                        return;
                    }
                    onResultCallback.onError(4, null);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    onResultCallback.onError(4, null);
                } catch (IOException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } catch (JSONException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
    }

    /**
     * Asks WeChat whether the stored token is valid. With no stored token it calls onError(0) at
     * once on the caller's thread. Otherwise onSuccess(null) means errcode 0 came back, and
     * onError(4) covers any other errcode, status or failure. The boolean is false on both paths,
     * so callers must use the callback.
     */
    public boolean isAccessTokenIsInvalid(final OnResultCallback onResultCallback) {
        if (wxAccessTokenResp == null) {
            onResultCallback.onError(0, null); //数据为空 进行重新登录
            return false;
        }

        AppContext.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                // The field is read when the task runs, not when the method was called.
                String url = WX_URL + "/sns/auth?access_token=" + wxAccessTokenResp.accessToken +
                        "&openid=" + wxAccessTokenResp.openID;
                URI uri = URI.create(url);
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
                HttpGet get = new HttpGet(uri);

                try {
                    HttpResponse response = client.execute(get);//发送请求
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(),
                                "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        JSONObject jsonObject = new JSONObject(sb.toString().trim());
                        // A reply without errcode throws JSONException, which also ends as error
                        // 4.
                        if (0 == jsonObject.getInt("errcode")) {
                            onResultCallback.onSuccess(null);
                        } else {
                            onResultCallback.onError(4, null); //没有授权或过期
                        }

                        return;
                    }
                    onResultCallback.onError(4, null);
                } catch (ClientProtocolException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } catch (IOException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } catch (JSONException e) {
                    onResultCallback.onError(4, null);
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
        return false;
    }
}
