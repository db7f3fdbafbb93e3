package com.selnelor.dashcam.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.rh.childcam.business.DataManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.business.UserManager;
import com.rh.childcam.business.net.RspBeans.LoginRsp;
import com.selnelor.dashcam.host.PhoneHost;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.appserver.AppServer;
import standin.wechat.WeChatStandIn;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PhoneHost host = new PhoneHost(true, false);
    /**
     * Holds every EventMessage delivered to onEvent during one test; an empty list means the login
     * event was never posted.
     */
    private final List<EventMessage> events = new ArrayList<>();
    private AppServer appServer;
    private WeChatStandIn wechat;

    @Before
    public void open() throws Exception {
        // The app server gets an empty temporary folder, so it holds no APK for these tests.
        appServer = AppServer.start("127.0.0.1", 8040, folder.getRoot());
        wechat = WeChatStandIn.start("127.0.0.1", 8041, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        DataManager.getInstance().init(host.app()); // as the splash does at the app's start
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        host.close();
        wechat.stop();
        appServer.stop();
    }

    @Subscribe
    public void onEvent(EventMessage msg) {
        events.add(msg);
    }

    /** WeChat starts the screen and hands it the user's answer, as the SDK's handleIntent does. */
    private Activity answer(int errCode, String code) {
        Activity screen = host.start(new Intent(host.app(), WXEntryActivity.class));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        ((WXEntryActivity) screen).onResp(resp);
        // Waits up to 10 seconds for the screen to close; the assert after it fails the test if
        // the screen is still open when the wait ends.
        host.waitUntil(screen::isFinishing, 10000);
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void authCodeLogsTheUserInToTheAppServerAndPostsTheLoginEvent() {
        answer(BaseResp.ErrCode.ERR_OK, wechat.authorize("小林"));

        assertEquals(1, events.size());
        assertEquals(EventMessage.TYPE_AUTH_LOGIN, events.get(0).type);
        LoginRsp session = UserManager.getInstance().loginRsp;
        assertEquals("小林", session.nickname);
        assertNotNull(session.token);
        // the WeChat token is kept: the next start restores it
        DataManager.getInstance().init(host.app());
        // Reset and init make WxAgent rebuild its state as on a new start, so its openID must come
        // back equal to the session's openid.
        WxAgent.getInstance().reset();
        WxAgent.getInstance().init();
        assertEquals(session.openid, WxAgent.getInstance().wxAccessTokenResp.openID);
        assertNotNull(WxAgent.getInstance().wxAccessTokenResp.accessToken);
    }

    @Test
    public void refusedAuthorisationShowsItsToastAndClosesTheScreen() {
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);

        assertEquals("微信登录验证失败", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }

    @Test
    public void unreachableWeChatServerShowsTheToastAndClosesTheScreen() {
        // WeChat is stopped before the screen gets the code, so the code exchange it attempts
        // cannot reach the server.
        wechat.stop();
        answer(BaseResp.ErrCode.ERR_OK, wechat.authorize("小林"));

        assertEquals("微信登录验证失败", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }

    @Test
    public void rejectedAuthCodeShowsTheToastAndSavesNoToken() {
        answer(BaseResp.ErrCode.ERR_OK, "expired-code");

        assertEquals("微信登录验证失败", ShadowToast.getTextOfLatestToast());
        assertNull(DataManager.getInstance().wxAccessTokenResp);
        assertTrue(events.isEmpty());
    }
}
