/*
 * Checks the home screen's bottom tabs: device, album, user and the live view. The album tab is
 * the guarded one: it needs the camera to answer and to be free of an emergency clip, and
 * otherwise refuses with cc_main_album_sel_failure_net and leaves the device tab in place. Once
 * shown it has stopped any recording. Its reply can come late, so it must not override a tab
 * chosen after it, nor act on a closed screen.
 */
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

        // Starts a recording through the camera's own CGI URL, bypassing the app, so the album tab
        // has a recording to stop.
        new URL("http://" + CameraPhone.IP + "/cgi-bin/bk_camrea/workmodecmd.cgi?&-cmd=start").openStream().close();
        assertTrue(phone.camera.isRecording());
        phone.host.tap("ivPhoto");
        phone.host.waitUntil(() -> shown(home) instanceof PhotoFragment, 10000);
        assertTrue(shown(home) instanceof PhotoFragment);
        // Opening the album must have stopped that recording.
        assertFalse(phone.camera.isRecording());

        phone.host.tap("ivUser");
        // The user tab switches at once, with no wait.
        assertTrue(shown(home) instanceof UserFragment);
        phone.host.tap("ivSync");
        assertTrue(phone.host.waitForActivity(CamSyncActivity.class, 5000));
        phone.close();
    }

    @Test
    public void albumTabWithoutCameraToastsAndStaysOnDeviceTab() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        phone.camera.stop();
        // The camera is stopped with its record saved, so the app reaches home only by skipping
        // Wi-Fi setup.
        phone.saveCameraRecord();
        PhoneHost host = phone.host;
        host.launch();
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
        host.tap("btSkip");
        assertTrue(host.waitForActivity(MainActivity.class, 5000));
        host.tap("ivPhoto");
        // With no camera the album tab toasts and the device tab stays shown.
        assertEquals(host.app().getString(R.string.cc_main_album_sel_failure_net), ShadowToast.getTextOfLatestToast());
        assertTrue(shown((MainActivity) host.top()) instanceof DeviceFragment);
        host.close();
    }

    @Test
    public void albumTabIsChosenOnlyOnceTheAlbumShowsAndNotAfterAnotherTab() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        MainActivity home = phone.openHome();
        phone.camera.emergency(true); // the camera records an emergency clip: the album waits
        phone.host.tap("ivPhoto");
        String refused = home.getString(R.string.cc_main_album_sel_failure_net);
        // The refusal comes back asynchronously, so the test waits for the toast; the fragment and
        // both tab selections must stay on the device tab.
        assertTrue(phone.host.waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(shown(home) instanceof DeviceFragment);
        assertTrue(home.findViewById(R.id.ivConnect).isSelected());
        assertFalse(home.findViewById(R.id.ivPhoto).isSelected());

        phone.camera.emergency(false);
        phone.host.tap("ivPhoto");
        assertTrue(phone.host.waitUntil(() -> shown(home) instanceof PhotoFragment, 5000));
        assertTrue(home.findViewById(R.id.ivPhoto).isSelected());

        home.findViewById(R.id.ivPhoto).performClick(); // the user's next tap comes before the camera's answer
        // The album click above went straight to the view, not through host.tap, so its reply is
        // still pending when the user tab is tapped; the album must then not appear within two
        // seconds.
        phone.host.tap("ivUser");
        assertFalse(phone.host.waitUntil(() -> shown(home) instanceof PhotoFragment, 2000));
        assertTrue(shown(home) instanceof UserFragment);
        assertTrue(home.findViewById(R.id.ivUser).isSelected());

        home.findViewById(R.id.ivPhoto).performClick(); // and the user leaves before the camera's answer
        // Back closes home while the album request is still out; the one-second wait lets the
        // reply arrive after the screen is destroyed.
        phone.host.back();
        phone.host.waitFor(1000);
        assertTrue(home.isDestroyed());
        phone.close();
    }

    private static Fragment shown(MainActivity home) {
        // The fragment currently in the container, whichever tab put it there.
        return home.getFragmentManager().findFragmentById(R.id.llFragmentContainer);
    }
}
