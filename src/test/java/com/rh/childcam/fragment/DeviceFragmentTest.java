/*
 * Checks the Home screen's device tab against a camera served on port 80 beside a phone joined to
 * HomeWiFi, which each test gets fresh from setUp and releases in tearDown.
 */
package com.rh.childcam.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.rh.childcam.activitys.MainActivity;
import com.rh.childcam.activitys.SetWifiSSIDActivity;
import com.rh.childcam.business.CamManager;
import com.selnelor.dashcam.host.CameraPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the device tab, the first tab of Home. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraPhone phone;

    @Before
    public void setUp() throws Exception {
        phone = new CameraPhone(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Stopping the camera here frees port 80, which the next test's CameraPhone binds again.
        phone.close();
    }

    @Test
    public void showsSavedCameraAndConfigRowOpensWifiSetup() {
        phone.openHome();
        String info = ((TextView) phone.host.find("tvDevInf")).getText().toString();
        // The shown text is the failure message, so a mismatch prints what the tab showed.
        assertTrue(info, info.contains(CameraPhone.SSID));
        phone.host.tap("tvConfig");
        assertTrue(phone.host.top() instanceof SetWifiSSIDActivity);
    }

    @Test
    public void switchWifiClearsConfigAndLeavesHomeForWifiSetup() {
        Activity home = phone.openHome();
        phone.host.tap("btSwitchWifi");
        assertTrue(phone.host.top() instanceof SetWifiSSIDActivity);
        // Home counts as destroyed only because the host's pump destroys each activity that has
        // called finish.
        assertTrue(home.isDestroyed());
        assertTrue(!CamManager.getInstance().isHasConfig());
    }
}
