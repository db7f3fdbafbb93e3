package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @Test
    public void withoutSavedCameraSplashOpensWifiSetup() {
        PhoneHost host = new PhoneHost(true, false);
        assertTrue(host.launch() instanceof FlashActivity);
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
        host.close();
    }

    @Test
    public void deniedPermissionShowsToastThenWifiSetup() {
        PhoneHost host = new PhoneHost(false, false);
        host.launch();
        assertEquals(host.app().getString(R.string.cc_flash_msg_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitForActivity(SetWifiSSIDActivity.class, 5000));
        host.close();
    }
}
