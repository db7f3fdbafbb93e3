/*
 * Receives the result of a WeChat login request and turns it into an app login. The SDK object
 * created in onCreate dispatches the starting intent, and any later one from onNewIntent, to onReq
 * or onResp. On a successful auth response, the code is exchanged for an access token and the
 * token is used to fetch the user's profile. Token, openid and nickname then go to
 * UserManager.login, and each step starts the next from its success callback. Any failure in the
 * chain, or any non-OK response, ends in doOnAuthFailure, which toasts and closes the activity.
 * Full success posts an auth-login event and closes it.
 */
package com.selnelor.dashcam.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selnelor.dashcam.R;
import com.rh.childcam.business.EventBus.EventManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.business.UserManager;
import com.rh.childcam.business.net.ReqBeans.LoginWxReq;
import com.rh.childcam.business.net.RspBeans.LoginRsp;
import com.selnelor.cameralib.common.OnCallback;
import com.rh.childcam.business.net.frame.OnResultCallback;
import com.rh.childcam.main.BaseActivity;
import com.selnelor.dashcam.utils.LogAgent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";

	private static final String SECRET = "YOUR_WX_APP_SECRET";
	private static final String APP_SECRET = "secret";

	public static final String WEIXIN_APP_ID = "YOUR_WX_APP_ID";

	private static String uuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc_auth);

		// Giving the page view a listener makes it clickable, so taps on it are consumed and do
		// nothing.
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// The third argument turns on the SDK's signature check; handleIntent then calls onReq or
		// onResp for the intent that started this activity.
		mWeixinAPI = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
		mWeixinAPI.handleIntent(getIntent(), this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setVisible(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this one, then lets the SDK
		// dispatch it.
		setIntent(intent);
		mWeixinAPI.handleIntent(intent, this);
	}

	/**
	 * Assigned in onCreate; onNewIntent relies on it already being set.
	 */
	private IWXAPI mWeixinAPI;

	@Override
	public void onReq(BaseReq baseReq) {
		LogAgent.d("onReq");
	}

	@Override
	public void onResp(BaseResp baseResp) {
		LogAgent.d("onResp errCode: " + baseResp.errCode + " # "
				+ baseResp.errStr + "  # " + baseResp.openId);

		// Only ERR_OK goes on; cancel, unsupported, denied and any other code all take the same
		// failure path.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			LogAgent.d("ERR_OK");
			SendAuth.Resp resp = (SendAuth.Resp) baseResp;
			if (resp != null) {
				// This is the one-time auth code from WeChat. WxAgent trades it for a token on a
				// worker thread, so every callback below runs off the UI thread.
				String code = resp.code;
				WxAgent.getInstance().getAccessToken(code,
						new OnResultCallback<WxAccessTokenResp>() {
							@Override
							public void onSuccess(
									WxAccessTokenResp wxAccessTokenResp) {
								LogAgent.d(TAG, "getAccessToken success  ");
								doOnGetAccessSuccess(wxAccessTokenResp,
										new OnResultCallback() {
											@Override
											public void onSuccess(Object o) {
												LogAgent.d(TAG, "doOnGetAccessSuccess success  ");
												doOnAuthSuccess();
											}

											@Override
											public void onError(int errCode,
																Exception e) {
												LogAgent.d(TAG, "doOnGetAccessSuccess failure  ");
												doOnAuthFailure();
											}
										});
							}

							@Override
							public void onError(int errCode, Exception e) {
								LogAgent.d(TAG, "getAccessToken failure  ");
								doOnAuthFailure();
							}
						});
			} else {
				doOnAuthFailure();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			doOnAuthFailure();
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			doOnAuthFailure();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			doOnAuthFailure();
			break;
		default:
			doOnAuthFailure();
			break;
		}
	}

	/**
	 * Fetches the profile with the token and openid from the first step. A reply that is not a
	 * WxUserInfResp, or any fetch error, is passed up as error 4, which onResp turns into
	 * doOnAuthFailure.
	 */
	private void doOnGetAccessSuccess(final WxAccessTokenResp wxAccessTokenResp, final OnResultCallback onResultCallback) {
		LogAgent.d(TAG, "doOnGetAccessSuccess: ");
		WxAgent.getInstance().getUserMesg(wxAccessTokenResp.accessToken, wxAccessTokenResp.openID,
				new OnResultCallback() {
					@Override
					public void onSuccess(Object o) {
						if (o instanceof WxUserInfResp) {
							doOnGetUserSuccess(wxAccessTokenResp,
									(WxUserInfResp) o, onResultCallback);
						} else {
							onResultCallback.onError(4, null);
						}
					}

					@Override
					public void onError(int errCode, Exception e) {
						onResultCallback.onError(4,
								null);
					}
				});
	}

	/**
	 * Builds the app's WeChat login request from the token, openid and nickname, then calls
	 * UserManager.login. Login errCode 1 counts as success and passes the LoginRsp on; any other
	 * code becomes error 4.
	 */
	private void doOnGetUserSuccess(final WxAccessTokenResp wxAccessTokenResp,
			final WxUserInfResp wxUserInfResp,
			final OnResultCallback onResultCallback) {
		LogAgent.d(TAG, "doOnGetUserSuccess: ");

		final LoginWxReq loginWxReq = new LoginWxReq();
		loginWxReq.token = wxAccessTokenResp.accessToken;
		loginWxReq.wx_avatarurl = "https://blog.csdn.net/a.jpg";
		loginWxReq.wx_nickname = wxUserInfResp.nickname;
		loginWxReq.wx_openid = wxAccessTokenResp.openID;
		UserManager.getInstance().login(loginWxReq,
				new OnCallback<LoginRsp>() {
					@Override
					public void onCallback(int errCode, String errStr,
							LoginRsp rsp) {
						LogAgent.d(TAG, "loginWithWx: " + errCode);
						if (errCode == 1) {
							onResultCallback.onSuccess(rsp);
						} else {
							onResultCallback.onError(4, null);
						}
					}
				});
	}

	private void doOnAuthSuccess() {
		LogAgent.d(TAG, "doOnAuthSuccess   ");
		// Posts an auth-login event with an empty payload for listeners elsewhere, then closes
		// this activity.
		EventManager.getInstance().postAuthLogin("");
		finish();
	}

	private void doOnAuthFailure() {
		LogAgent.d(TAG, "doOnAuthFailure   ");
		// WxAgent reports a failed request from its pool thread, where a toast can't be made
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(WXEntryActivity.this, "微信登录验证失败", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Left empty, so child messages are ignored here.
	 */
	@Override
	public void onReceiveChildMsg(EventMessage childMsg) {

	}
}
