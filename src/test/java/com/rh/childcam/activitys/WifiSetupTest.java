/*
 * Walks through Wi-Fi setup from app launch: the SSID screen, the QR screen whose code the camera
 * reads, and the hotspot screen that sends network details to the camera. Setup builds a phone
 * over the temporary folder and teardown closes it. Each test checks the outcome through toasts,
 * the top activity, DataManager's saved state and what the camera reports.
 */
package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.rh.childcam.business.DataManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.CameraPhone;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2 Wi-Fi setup, J3 QR provisioning and J4 camera Wi-Fi over its hotspot, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraPhone phone;
    private PhoneHost host;

    @Before
    public void setUp() throws Exception {
        phone = new CameraPhone(folder.getRoot());
        host = phone.host;
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private void openWifiSetup() {
        // A fresh install launches into the SSID screen, which must be on top within 5 s.
        host.launch();
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
    }

    @Test
    public void setupFillsPhoneSsidRefusesEmptyAndSkipsHome() {
        openWifiSetup();
        // The SSID field comes prefilled with the phone's current network name.
        assertEquals(CameraPhone.SSID, ((TextView) host.find("etSsid")).getText().toString());
        // A single space counts as empty: Next shows the empty-SSID toast and the screen stays.
        host.type("etSsid", " ");
        host.tap("btNext");
        assertEquals(host.app().getString(R.string.cc_ssid_edit_toast_empty_ssid), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SetWifiSSIDActivity);
        // Skip goes straight to main.
        host.tap("btSkip");
        assertTrue(host.waitForActivity(MainActivity.class, 5000));
    }

    @Test
    public void qrProvisioningSavesCameraAndOpensHome() {
        openWifiSetup();
        host.type("etPwd", "secret99");
        host.tap("btNext");
        assertTrue(host.top() instanceof ConfigNetOnQrActivity);
        String qr = host.readQr("ivQR");
        // The QR text must hold the SSID, the typed password and a numeric R field, in the form
        // WIFI:S:<ssid>;P:<password>;R:<digits>.
        assertTrue(qr, qr.matches("WIFI:S:HomeWiFi;P:secret99;R:\\d+"));

        // After the camera takes the QR text and the phone address, main must open within 10 s.
        // DataManager must hold the camera's IP and SSID, and the camera must hold the password.
        assertTrue(phone.camera.provision(qr, CameraPhone.IP));
        assertTrue(host.waitForActivity(MainActivity.class, 10000));
        assertEquals(host.app().getString(R.string.cc_set_wifi_qr_toast_config_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(CameraPhone.IP, DataManager.getInstance().wifiAp.devIp);
        assertEquals(CameraPhone.SSID, DataManager.getInstance().wifiAp.ssid);
        assertEquals("secret99", phone.camera.wifiPassword());
    }

    @Test
    public void hotspotSetupSendsSsidAndPasswordToCamera() {
        host.grantedEarlier();
        // The isAp extra opens the hotspot variant of the Wi-Fi screen.
        host.start(new Intent(host.app(), ConfigWifiActivity.class).putExtra("isAp", true));
        host.type("etSsid", "Office");
        host.type("etPwd", "pw123456");
        host.tap("btNext");
        // A dialog shows while the settings are sent. The wait's result is ignored, so the asserts
        // after it carry the failure if the camera never receives the SSID.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.waitUntil(() -> "Office".equals(phone.camera.wifiSsid()), 5000);
        assertEquals("Office", phone.camera.wifiSsid());
        assertEquals("pw123456", phone.camera.wifiPassword());
    }
}
