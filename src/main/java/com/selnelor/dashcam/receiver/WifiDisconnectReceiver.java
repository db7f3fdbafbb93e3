package com.selnelor.dashcam.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;

/**
 * Watches the Wi-Fi network state (NETWORK_STATE_CHANGED_ACTION) for a screen that shows the
 * camera's files. Each change goes to the listener when one is set; without one, losing the
 * network, and with it the camera, closes the screen with a toast. The state the system replays
 * at registration is not a change and is ignored.
 */
public class WifiDisconnectReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiDisconnectReceiver";

    public interface setNetworkListener {
        void onWifiStateChanged(NetworkInfo.DetailedState state);
    }

    public HiWifiManager mHiWifiManager;
    private Context mContext;
    private setNetworkListener mListener;

    public WifiDisconnectReceiver(Context context) {
        mContext = context;
        mHiWifiManager = new HiWifiManager(context);
    }

    public void setOnWifilistener(setNetworkListener listener) {
        mListener = listener;
    }

    /**
     * Drops the listener and the screen; called before the receiver is unregistered.
     */
    public void release() {
        mListener = null;
        mContext = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) || isInitialStickyBroadcast()) {
            return;
        }
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) {
            return;
        }
        NetworkInfo.DetailedState state = info.getDetailedState();
        LogAgent.d(TAG, "onReceive state = " + state);
        if (mListener != null) {
            mListener.onWifiStateChanged(state);
        } else if (state == NetworkInfo.DetailedState.DISCONNECTED && mContext instanceof Activity) {
            ToastManager.displayToast(context, R.string.cameralib_wifi_disconnected);
            ((Activity) mContext).finish();
        }
    }
}
