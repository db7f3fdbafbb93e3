/*
 * Shows a QR code that carries the Wi-Fi name, password and a random tag, then listens on UDP port
 * PORT for a device to echo that tag back. initView must run before initData because the QR bitmap
 * is set on the image view that initView finds. onResume starts a receiver thread and onPause
 * stops it through the shared isRev flag and udpRevSocket. A datagram whose first byte equals
 * mRandon makes doOnSuccess record the sender as the camera, link to it and, once linked, open
 * MainActivity. Tapping the QR image broadcasts a one-byte command to the same port.
 */
package com.rh.childcam.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.ZXUtil;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.business.CamManager;
import com.rh.childcam.business.DataManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.business.net.beans.WifiApBeans;
import com.selnelor.cameralib.common.OnCallback;
import com.rh.childcam.common.customview.CustomTitlebar;
import com.rh.childcam.main.BaseActivity;
import com.rh.childcam.utils.ScreenUtils;
import com.selnelor.cameralib.utils.ToastManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

// 二维码配网
public class ConfigNetOnQrActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ConfigNetOnQrActivity";
    /**
     * The same port is used for the outgoing broadcast and for incoming replies.
     */
    private static final int PORT = 10001;
    /**
     * Receive buffer size in bytes; only the first byte is compared, so a longer datagram being
     * truncated to this size does not change the match.
     */
    private static final int SIZE_UDP_BUFFER = 220;
    /**
     * Loop condition read by the receiver threads and cleared by stopUdpBroad from the UI thread.
     */
    boolean isRev = true;
    /**
     * Socket of the current receiver thread, set by that thread and closed by stopUdpBroad to
     * unblock a pending receive.
     */
    private DatagramSocket udpRevSocket;
    private String ssid;
    private String pwd;
    private WifiManager.MulticastLock multicastLock;
    DatagramPacket datagramPacket;
    private ImageView ivQr;
    /**
     * Tag placed in the QR content and expected back as the first byte of a reply.
     */
    private int mRandon;
    /**
     * Guards doOnSuccess so repeated replies link only once; it is reset to false when linking
     * fails so that a later reply can retry.
     */
    private boolean isSucc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc_config_net_onqr);
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");
        pwd = intent.getStringExtra("pwd");
        //随机标识，设备回传相同值表示配网成功
        mRandon = (byte) new SecureRandom().nextInt(125);
        updateOnInit();
    }

    /* 初始化控件 */
    private void initView() {
        ivQr = findViewById(R.id.ivQR);
        ivQr.setOnClickListener(this);
        findViewById(R.id.btReEdit).setOnClickListener(this);
        initTitlebar();
    }

    /* 初始化标题栏 */
    private void initTitlebar() {
        CustomTitlebar mCustomTitlebar = findViewById(R.id.ctTitle);
        mCustomTitlebar.initCustom("", CustomTitlebar.IMG_DEFAULT, getResources().getString(R.string.cc_set_wifi_qr_title), "", CustomTitlebar.IMG_NO);
        mCustomTitlebar.setBackgroundColor(getResources().getColor(R.color.transparent));
        mCustomTitlebar.setButtonOnClickCallback(new CustomTitlebar.ButtonCallback() {
            @Override
            public void OnClickResultCallback(CustomTitlebar.ButtonType buttonType, View view) {
                switch (buttonType) {
                    case LeftimgBtn:
                        finish();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /* 更新二维码 */
    private void updateOnInit() {
        // With ssid home, pwd abc and tag 57 this gives "WIFI:S:home;P:abc;R:57"; a missing extra
        // is concatenated as the text "null".
        String content = "WIFI:S:" + ssid + ";P:" + pwd + ";R:" + mRandon;
        // The log line leaves out the password.
        LogAgent.d(TAG, "qrCode: WIFI:S:" + ssid + ";R:" + mRandon);
        // The QR code is sized 20 px narrower than the screen width.
        Bitmap bitmap = ZXUtil.createQRCode(content, ScreenUtils.screenWidth - 20);
        ivQr.setImageBitmap(bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver restarts each time the screen returns to the foreground.
        startRevUdpBroad();
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so that the port and the multicast lock are freed while the
        // screen is paused.
        stopUdpBroad();
        super.onPause();
    }

    @Override
    public void onReceiveChildMsg(EventMessage msg) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivQR:
                // The broadcast runs on a new thread because Android forbids network I/O on the
                // main thread.
                sendUdpBroad();
                break;
            case R.id.btReEdit:
                finish();
                break;
        }
    }

    private void terminate() {
        stopUdpBroad();
        finish();
    }

    private void startRevUdpBroad() {
        // Any previous socket is closed first so that the new thread can bind PORT again.
        stopUdpBroad();
        isRev = true;
        new UdpReceiveThread().start();
    }

    private void stopUdpBroad() {
        // Clearing the flag ends the loop after its current pass; closing the socket makes a
        // blocked receive throw, which breaks the loop at once.
        isRev = false;
        if (udpRevSocket != null) {
            udpRevSocket.close();
            udpRevSocket = null;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in the order the system
     * lists them, or an empty string when there is none or when listing fails.
     */
    public String getLocalHostIp() {
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(ip
                            .getHostAddress())) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("feige", "获取本地ip地址失败");
            e.printStackTrace();
        }
        return ipaddress;
    }

    MulticastSocket multicastSocket;

    private void sendUdpBroad() {
        // Sends the single byte of the character '3'.
        udpBroadCast udpBroadCast = new udpBroadCast('3');
        udpBroadCast.start();
    }

    private void goNext() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity so that it comes back
        // to the top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        popExc(this);
        finish();
    }

    private void doOnSuccess(final String devIp) {
        // A matching reply that arrives while linking is in progress or already done is ignored.
        if (isSucc) {
            return;
        }
        isSucc = true;
        WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // formatIpAddress turns the int address from WifiInfo into dotted form, giving the phone's
        // own address on the network.
        String clientIp = Formatter.formatIpAddress(wifiInfo.getIpAddress());

        // The device address is stored globally here, and setIp below passes the same pair to
        // CamManager before linkCamera runs.
        GlobalData.CAMERA_DEVICE.ip = devIp;
        GlobalData.DEFAULTE_IP = devIp;
        GlobalData.CAMERA_DEVICE.clientIP = clientIp;
        // The network name is also used as the device's display name.
        GlobalData.CAMERA_DEVICE.prefer.dvName = ssid;

        WifiApBeans apBeans = new WifiApBeans();
        apBeans.ssid = ssid;
        apBeans.bssid = wifiInfo.getBSSID();
        apBeans.devIp = devIp;
        apBeans.clientIp = clientIp;
        // Marked as a station connection, not an access point, and already connected.
        apBeans.isAp = false;
        apBeans.isConnected = true;
        LogAgent.d(TAG, "setOnSuccess: devIp" + devIp + " clientIp:" + clientIp);
        LogAgent.d(TAG, "setOnSuccess" + apBeans.toString());
        DataManager.getInstance().saveWifiAp(apBeans);
        CamManager.getInstance().setHasConfig(true);
        CamManager.getInstance().setIp(GlobalData.CAMERA_DEVICE.ip, GlobalData.CAMERA_DEVICE.clientIP);
        CamManager.getInstance().linkCamera(new OnCallback<Boolean>() {
            @Override
            public void onCallback(int errorCode, String errorMsg, final Boolean success) {
                LogAgent.d(TAG, "configWifi client: " + success);
                // Toasts and navigation are posted to the UI thread because the callback is not
                // guaranteed to arrive on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // Stops listening before leaving the screen.
                            stopUdpBroad();
                            ToastManager.displayToast(ConfigNetOnQrActivity.this, R.string.cc_set_wifi_qr_toast_config_succ);
                            goNext();
                        } else {
                            ToastManager.displayToast(ConfigNetOnQrActivity.this, R.string.cc_set_wifi_qr_toast_config_failure);
                            // Reopens the guard so that the next matching reply retries linking.
                            isSucc = false;
                        }
                    }
                });
                // Runs after either outcome, on the callback's thread rather than inside the UI
                // runnable.
                CamManager.getInstance().tryBaidu(null);
            }
        });
    }

    /**
     * One-shot sender: each start opens a socket, sends b once to PORT and closes the socket.
     */
    private class udpBroadCast extends Thread {
        MulticastSocket sender = null;
        DatagramPacket packet = null;
        InetAddress group = null;
        byte[] b = new byte[1024];

        public udpBroadCast(String cotent) {
            // The string is encoded with the platform default charset.
            b = cotent.getBytes();
        }

        public udpBroadCast(char cmdID) {
            b = new byte[]{(byte) cmdID};
        }

        @Override
        public void run() {
            try {
                // The target is the limited broadcast address unless the camera.broadcast system
                // property names another one.
                group = InetAddress.getByName(System.getProperty("camera.broadcast", "255.255.255.255"));
                DatagramSocket ds = new DatagramSocket();
                DatagramPacket dp = new DatagramPacket(b, b.length, group, PORT);
                try {
                    ds.send(dp);
                } finally {
                    // The socket is closed in finally so that a failed send does not leave it
                    // open.
                    ds.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * udp接收
     */
    private class UdpReceiveThread extends Thread {
        @Override
        public void run() {
            LogAgent.i(TAG, "revDataRunnable startRevUdp");
            DatagramSocket socket = null;
            try {
                // The multicast lock is acquired before binding; the finally block releases it
                // once per run.
                requireMutiBroad();
                // Published through udpRevSocket so that stopUdpBroad can close it; the local copy
                // keeps a handle for finally after the field has been nulled.
                udpRevSocket = socket = new DatagramSocket(PORT);
                byte[] datagrambuf = new byte[SIZE_UDP_BUFFER];
                DatagramPacket datagrampacket = new DatagramPacket(
                        datagrambuf, datagrambuf.length);
                while (isRev) {
                    try {
                        LogAgent.i(TAG, "revDataRunnable wait...");
                        if (udpRevSocket != null && !udpRevSocket.isClosed()) {
                            try {
                                // When stopUdpBroad closes the socket, this throws and the break
                                // ends the loop, which is the usual way out.
                                udpRevSocket.receive(datagrampacket);
                            } catch (IOException e) {
                                LogAgent.i(TAG, "revDataRunnable rev break : " + e.getMessage());
                                e.printStackTrace();
                                break;
                            }
                            LogAgent.d(TAG, "revDataRunnable a data->");
                            // A null address or a zero length means there is nothing to compare.
                            if (datagrampacket.getAddress() != null && datagrampacket.getLength() > 0) {
                                byte[] data = datagrampacket.getData();
                                byte b = data[0];
                                LogAgent.d(TAG, "revDataRunnable a data->" + b + "  mRandon: " + mRandon +
                                        "  ip: " + datagrampacket.getAddress().toString());
                                LogAgent.d(TAG, "revDataRunnable a data,mRandon-> " + (b == mRandon));

                                if (b == mRandon) {//相同表示成功
                                    try {
                                        String tempIp = datagrampacket.getAddress().toString();
                                        doOnSuccess(tempIp.substring(1));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } else {
                            LogAgent.d(TAG, "udpRevSocket isClose");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                }
            } catch (SocketException e1) {
                LogAgent.i(TAG, "revDataRunnable SocketException");
                e1.printStackTrace();
            } finally {
                // This thread's socket is closed even when stopUdpBroad ran before it was made.
                if (socket != null) {
                    socket.close();
                }
                releaseMutiBroad();
            }
            LogAgent.i(TAG, "revDataRunnable stop");

        }
    }

    /**
     * Alternative receiver that uses a MulticastSocket bound to PORT and keeps its socket and
     * packet in the shared fields. It applies the same first-byte match, returns when receive
     * throws and otherwise ends when isRev is cleared.
     */
    private class UdpReceiveAndtcpSend extends Thread {
        @Override
        public void run() {
            final byte[] buf = new byte[20];
            InetAddress adds;
            try {
                String mult = "224.0.0.1";
                adds = InetAddress.getByName(mult);
                multicastSocket = new MulticastSocket(PORT);

            } catch (Exception e) {
                e.printStackTrace();
            }
            LogAgent.d(TAG, "rev start");
            while (isRev) {
                try {
                    LogAgent.d(TAG, "rev wait...");
                    // A new packet each pass resets its length to the full 20-byte buffer.
                    datagramPacket = new DatagramPacket(buf, buf.length);
                    if(multicastSocket != null) {
                        multicastSocket.receive(datagramPacket);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                LogAgent.d(TAG, "udpBroadRev a data->");
                if (datagramPacket.getAddress() != null && datagramPacket.getLength() > 0) {
                    byte b = buf[0];
                    LogAgent.d(TAG, "udpBroadRev a data->" + b + "  mRandon: " + mRandon);
                    LogAgent.d(TAG, "udpBroadRev a data,mRandon-> " + (b == mRandon));

                    if (b == mRandon) {//相同表示成功
                        try {
                            String tempIp = datagramPacket.getAddress().toString();
                            doOnSuccess(tempIp.substring(1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            LogAgent.d(TAG, "rev End");
        }
    }

    /**
     * 申请UDP广播: one counted lock serves every receiver thread, each acquiring and releasing it
     * once.
     */
    private void requireMutiBroad() {
        // A multicast lock lets the Wi-Fi driver pass broadcast and multicast packets to the app;
        // the lock is created once and then reused by later receiver threads.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            if (multicastLock == null) {
                multicastLock = manager.createMulticastLock("Multi");
            }
            multicastLock.acquire();
            LogAgent.d(TAG, "requireMutiBroad");
        } else {
            multicastLock.acquire();
        }
    }

    /**
     * 释放UDP广播
     */
    private void releaseMutiBroad() {
        // The null check covers a release call when no lock was ever created.
        if (multicastLock != null) {
            multicastLock.release();
            LogAgent.d(TAG, "releaseMutiBroad");
        }
    }
}
