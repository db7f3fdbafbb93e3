package com.rh.childcam.business.appupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.CameraPhone;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraPhone phone;
    private AppServer server;

    @After
    public void close() {
        phone.close();
        server.stop();
    }

    /** The server holds apkName; the user opens the app-version row of the user tab. */
    private PhoneHost openUpgrade(String apkName, byte[] apk) throws Exception {
        File apks = folder.newFolder("apks");
        Files.write(new File(apks, apkName).toPath(), apk);
        server = AppServer.start("127.0.0.1", 8040, apks);
        phone = new CameraPhone(folder.newFolder("camera"));
        phone.openHome();
        phone.host.tap("ivUser");
        phone.host.tap("llAppVersion");
        assertTrue(phone.host.waitForActivity(UpgradeActivity.class, 5000));
        return phone.host;
    }

    @Test
    public void newerApkIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[400 * 1024];
        new Random(2).nextBytes(apk);
        PhoneHost host = openUpgrade("dashcam-2-1.1.apk", apk);
        String pkg = host.app().getPackageName();
        File saved = new File(Environment.getExternalStorageDirectory(), pkg + "/downloads/apkupdate/" + pkg + "_2.apk");
        host.signedLikeThisApp(saved.getPath());

        host.tap("upgrade_button");
        String ok = host.app().getString(R.string.cc_upgrade_ok);
        host.waitUntil(() -> host.find(ok) != null, 5000);
        host.tap(ok);
        host.waitUntil(() -> !host.systemIntents.isEmpty(), 10000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.upgrade_gress_layout).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.upgrade_button_layout).getVisibility());
        assertEquals(100, ((ProgressBar) host.top().findViewById(R.id.upgrade_progress)).getProgress());
        Intent install = host.systemIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.selnelor.dashcam.fileprovider/external/" + pkg + "/downloads/apkupdate/" + pkg + "_2.apk",
                install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void withoutNewerApkNoNewVersionToastShows() throws Exception {
        PhoneHost host = openUpgrade("dashcam-1-1.0.apk", new byte[1024]);
        host.tap("upgrade_button");
        String noNew = host.app().getString(R.string.cc_upgrade_check_no_new);
        host.waitUntil(() -> noNew.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(noNew, ShadowToast.getTextOfLatestToast());
        assertNull(host.find(host.app().getString(R.string.cc_upgrade_ok)));
    }
}
