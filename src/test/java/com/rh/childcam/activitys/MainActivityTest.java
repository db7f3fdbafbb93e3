package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.rh.childcam.fragment.DeviceFragment;
import com.rh.childcam.fragment.UserFragment;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.CameraPhone;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tabsShowDeviceAlbumAfterStoppingRecordingUserAndLiveView() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        MainActivity home = phone.openHome();
        assertTrue(shown(home) instanceof DeviceFragment);

        new URL("http://" + CameraPhone.IP + "/cgi-bin/bk_camrea/workmodecmd.cgi?&-cmd=start").openStream().close();
        assertTrue(phone.camera.isRecording());
        phone.host.tap("ivPhoto");
        phone.host.waitUntil(() -> shown(home) instanceof PhotoFragment, 10000);
        assertTrue(shown(home) instanceof PhotoFragment);
        assertFalse(phone.camera.isRecording());

        phone.host.tap("ivUser");
        assertTrue(shown(home) instanceof UserFragment);
        phone.host.tap("ivSync");
        assertTrue(phone.host.waitForActivity(CamSyncActivity.class, 5000));
        phone.close();
    }

    @Test
    public void albumTabWithoutCameraToastsAndStaysOnDeviceTab() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        phone.camera.stop();
        phone.saveCameraRecord();
        PhoneHost host = phone.host;
        host.launch();
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
        host.tap("btSkip");
        assertTrue(host.waitForActivity(MainActivity.class, 5000));
        host.tap("ivPhoto");
        assertEquals(host.app().getString(R.string.cc_main_album_sel_failure_net), ShadowToast.getTextOfLatestToast());
        assertTrue(shown((MainActivity) host.top()) instanceof DeviceFragment);
        host.close();
    }

    private static Fragment shown(MainActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.llFragmentContainer);
    }
}
