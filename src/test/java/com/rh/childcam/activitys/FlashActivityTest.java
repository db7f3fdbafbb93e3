/*
 * Checks where the splash screen FlashActivity leads: to Wi-Fi setup when no camera is saved, when
 * the permission is refused, or when the saved camera does not answer, and to home when the saved
 * camera answers.
 */
package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rh.childcam.main.CcApplication;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.CameraPhone;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutSavedCameraSplashOpensWifiSetup() {
        PhoneHost host = new PhoneHost(true, false);
        assertTrue(host.launch() instanceof FlashActivity);
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
        // The host's application must be the CcApplication singleton.
        assertSame(host.app(), CcApplication.getInstance());
        host.close();
    }

    @Test
    public void deniedPermissionShowsToastThenWifiSetup() {
        // Differs from the test above only in the first PhoneHost argument; this run expects the
        // permission toast before Wi-Fi setup.
        PhoneHost host = new PhoneHost(false, false);
        host.launch();
        assertEquals(host.app().getString(R.string.cc_flash_msg_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
        host.close();
    }

    @Test
    public void withSavedCameraSplashRegistersAndOpensHome() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        phone.openHome();
        // Once home is open the camera's phoneIp() reports CameraPhone.IP, so the splash
        // registered the phone.
        assertEquals(CameraPhone.IP, phone.camera.phoneIp());
        phone.close();
    }

    @Test
    public void withSavedCameraNotAnsweringSplashOpensWifiSetup() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        // The camera is stopped but its record saved, so the splash finds a camera that does not
        // answer; it gets 10 seconds to fall back to Wi-Fi setup.
        phone.camera.stop();
        phone.saveCameraRecord();
        phone.host.launch();
        assertTrue(phone.host.waitForActivity(SetWifiSSIDActivity.class, 10000));
        phone.host.close();
    }
}
