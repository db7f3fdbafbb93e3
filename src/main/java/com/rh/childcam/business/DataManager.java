package com.rh.childcam.business;

import android.content.Context;

import com.rh.childcam.business.net.beans.WifiApBeans;
import com.rh.childcam.common.SharePreferenceManager;
import com.rh.childcam.main.AppContext;
import com.rh.childcam.utils.JsonUtils;
import com.selnelor.dashcam.wxapi.WxAccessTokenResp;

/**
 * Saved app data: the last configured camera Wi-Fi and the WeChat token. Each value is kept in
 * memory and stored as JSON text through SharePreferenceManager's object helpers.
 */
public class DataManager extends SharePreferenceManager {
    private static final String KEY_WIFI_AP = "wifiAp";
    private static final String KEY_WX_TOKEN = "wxToken";

    private static DataManager instance;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    private Context mContext;

    public WifiApBeans wifiAp;
    public WxAccessTokenResp wxAccessTokenResp;

    /**
     * Loads the saved values; a missing or unreadable value stays null.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        wifiAp = load(KEY_WIFI_AP, WifiApBeans.class);
        wxAccessTokenResp = load(KEY_WX_TOKEN, WxAccessTokenResp.class);
    }

    public void saveWifiAp(WifiApBeans wifiAp) {
        this.wifiAp = wifiAp;
        save(wifiAp, KEY_WIFI_AP);
    }

    public void saveWXToken(WxAccessTokenResp wxAccessTokenResp) {
        this.wxAccessTokenResp = wxAccessTokenResp;
        save(wxAccessTokenResp, KEY_WX_TOKEN);
    }

    private Context getContext() {
        if (mContext == null) {
            mContext = AppContext.getInstance().getAppContext();
        }
        return mContext;
    }

    /**
     * A null value removes the key.
     */
    private void save(Object value, String key) {
        setObjectToShare(getContext(), value == null ? null : JsonUtils.toJson(value), key);
    }

    private <T> T load(String key, Class<T> type) {
        Object json = getObject(getContext(), key);
        if (!(json instanceof String)) {
            return null;
        }
        try {
            return JsonUtils.parseJson((String) json, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
