/*
 * Drives the user tab through PhoneHost: one test reads the camera and app versions and opens the
 * Q&A and device-name screens, the other switches tabs while the camera's reply is held and
 * collects every uncaught exception thrown meanwhile. Each test builds and closes its own
 * CameraPhone.
 */
package com.rh.childcam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.rh.childcam.activitys.DevNameModifyActivity;
import com.rh.childcam.activitys.MainActivity;
import com.rh.childcam.activitys.QAActivity;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.CameraPhone;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void userTabShowsCameraAndAppVersionAndOpensQaAndDeviceName() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        PhoneHost host = phone.host;
        phone.openHome();
        host.tap("ivUser");
        // The name comes from the camera after the tab shows, so this polls every 50 ms for up to
        // 5 s while the main looper runs.
        host.waitUntil(() -> !host.text("tvDevName").isEmpty(), 5000);
        assertEquals(CameraStandIn.MODEL, host.text("tvDevName"));
        assertEquals(phone.camera.softVersion(), host.text("tvFireWare"));
        assertEquals("V1.0", host.text("tvVersion"));

        host.tap("llQA");
        assertTrue(host.waitForActivity(QAActivity.class, 5000));
        assertTrue(shadowOf((WebView) host.find("wvQA")).getLastLoadedUrl().startsWith("https://"));
        // the https page's plain-http parts (scripts too) are not loaded
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) host.find("wvQA")).getSettings().getMixedContentMode());
        host.back();
        assertTrue(host.waitForActivity(MainActivity.class, 5000));

        host.tap("llDevName");
        assertTrue(host.waitForActivity(DevNameModifyActivity.class, 5000));
        host.tap("btOK");
        assertEquals(host.app().getString(R.string.cc_common_empty), ShadowToast.getTextOfLatestToast());
        phone.close();
    }

    @Test
    public void leavingTheUserTabWhileTheCameraIsQueriedCrashesNothing() throws Exception {
        CameraPhone phone = new CameraPhone(folder.getRoot());
        PhoneHost host = phone.host;
        phone.openHome();
        List<Throwable> crashes;
        try {
            crashes = host.crashesDuring(() -> {
                // the camera answers the device query only once the user has moved to the device tab
                synchronized (phone.camera) {
                    host.tap("ivUser");
                    host.tap("ivConnect");
                }
                // After the block releases the camera's lock, one second of real time with the
                // main looper running lets the late reply reach the tab that is no longer shown.
                host.waitFor(1000);
            });
        } finally {
            // Closing in finally stops the camera even when a step throws, so port 80 is free for
            // later tests.
            phone.close();
        }
        // List equality compares elements whatever the list class, so this passes only with no
        // crash and otherwise prints each throwable.
        assertEquals(List.of(), crashes);
    }
}
