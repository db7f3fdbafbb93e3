/*
 * Checks the in-app upgrade flow. openUpgrade serves an apk folder from a local app server, then
 * walks from home through the user tab to the upgrade screen. Tapping upgrade asks the server for
 * a newer version; when there is one, a confirm button starts a download that ends by handing an
 * install intent to the system. Other tests drive AppDownloader directly against a one-off HTTP
 * server that sends no length, and check CustomDialog's auto-dismiss timer. The @After stops both
 * the phone and the server, so every test must call openUpgrade first.
 */
package com.rh.childcam.business.appupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.rh.childcam.common.customview.dialog.CustomDialog;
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // The file name carries the version code: 2 in the tests that expect an update, 1 in the
        // others.
        File apks = folder.newFolder("apks");
        Files.write(new File(apks, apkName).toPath(), apk);
        // Listens on the fixed loopback port 8040 and serves the apks folder.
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
        // 400 KiB of bytes from a seeded Random, so the content is repeatable and can be compared
        // with the saved file byte for byte.
        byte[] apk = new byte[400 * 1024];
        new Random(2).nextBytes(apk);
        PhoneHost host = openUpgrade("dashcam-2-1.1.apk", apk);
        String pkg = host.app().getPackageName();
        // The expected save path is <external
        // storage>/<package>/downloads/apkupdate/<package>_2.apk, where 2 is the server's version
        // code.
        File saved = new File(Environment.getExternalStorageDirectory(), pkg + "/downloads/apkupdate/" + pkg + "_2.apk");
        host.signedLikeThisApp(saved.getPath());

        host.tap("upgrade_button");
        String ok = host.app().getString(R.string.cc_upgrade_ok);
        host.waitUntil(() -> host.find(ok) != null, 5000);
        host.tap(ok);
        // The install intent marks the end of the download. By then the progress layout must show,
        // the button layout must be gone and the progress must be at 100.
        host.waitUntil(() -> !host.systemIntents.isEmpty(), 10000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.upgrade_gress_layout).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.upgrade_button_layout).getVisibility());
        assertEquals(100, ((ProgressBar) host.top().findViewById(R.id.upgrade_progress)).getProgress());
        Intent install = host.systemIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI points through the file provider's external root to the same saved path.
        assertEquals("content://com.selnelor.dashcam.fileprovider/external/" + pkg + "/downloads/apkupdate/" + pkg + "_2.apk",
                install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void withoutNewerApkNoNewVersionToastShows() throws Exception {
        // With only version 1 on the server, the check ends in the no-new-version toast and no
        // confirm button appears.
        PhoneHost host = openUpgrade("dashcam-1-1.0.apk", new byte[1024]);
        host.tap("upgrade_button");
        String noNew = host.app().getString(R.string.cc_upgrade_check_no_new);
        host.waitUntil(() -> noNew.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(noNew, ShadowToast.getTextOfLatestToast());
        assertNull(host.find(host.app().getString(R.string.cc_upgrade_ok)));
    }

    @Test
    public void apkOverTwentyOneMegabytesShowsProgressUpToAHundred() throws Exception {
        // 22 MiB, 23,068,672 bytes, of zeros; the install wait grows to 30 s, and the progress
        // must still end at exactly 100.
        PhoneHost host = openUpgrade("dashcam-2-1.1.apk", new byte[22 * 1024 * 1024]);
        String pkg = host.app().getPackageName();
        host.signedLikeThisApp(new File(Environment.getExternalStorageDirectory(), pkg + "/downloads/apkupdate/" + pkg + "_2.apk").getPath());
        host.tap("upgrade_button");
        String ok = host.app().getString(R.string.cc_upgrade_ok);
        host.waitUntil(() -> host.find(ok) != null, 5000);
        host.tap(ok);
        host.waitUntil(() -> !host.systemIntents.isEmpty(), 30000);
        assertEquals(100, ((ProgressBar) host.top().findViewById(R.id.upgrade_progress)).getProgress());
    }

    @Test
    public void apkSentWithoutLengthIsDownloaded() throws Exception {
        // The upgrade screen is opened here only to get the app context and the cleanup in @After.
        PhoneHost host = openUpgrade("dashcam-1-1.0.apk", new byte[1024]);
        byte[] apk = new byte[100 * 1024];
        new Random(3).nextBytes(apk);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // A length of 0 makes the JDK HttpServer use chunked transfer encoding, so the reply
            // has no Content-Length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk);
            }
        });
        chunked.start();
        PVersionCheck version = new PVersionCheck();
        version.versionCode = "3";
        // Points the downloader at version 3 on the chunked server, bypassing the version check.
        version.versionUrl = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/dashcam-3-1.2.apk";
        AppDownloader downloader = new AppDownloader(host.app(), version);
        host.signedLikeThisApp(downloader.getApkLocalFilePath());
        // A CopyOnWriteArrayList, because the callback may add events from the download thread
        // while the test thread reads them.
        List<Integer> events = new CopyOnWriteArrayList<>();
        downloader.startDownLoadApk((event, data) -> events.add(event));
        host.waitUntil(() -> events.contains(AppDownloader.DOWN_FINISH) || events.contains(AppDownloader.DOWN_FAILURE), 10000);
        chunked.stop(0);
        // Exactly one event, DOWN_FINISH, with no failure, and the saved file must equal the sent
        // bytes.
        assertEquals(List.of(AppDownloader.DOWN_FINISH), events);
        assertArrayEquals(apk, Files.readAllBytes(new File(downloader.getApkLocalFilePath()).toPath()));
    }

    @Test
    public void autoDismissDialogClosedBeforeItsTimeoutLeavesTheScreenOpen() throws Exception {
        PhoneHost host = openUpgrade("dashcam-1-1.0.apk", new byte[1024]);
        Activity upgrade = host.top();
        CustomDialog dialog = new CustomDialog(upgrade);
        // Arms a 500 ms auto-dismiss; the dialog is then dismissed by hand before the timeout.
        dialog.enbaleAutoDismissOnTimeOut(500);
        dialog.show();
        dialog.dismiss();
        // Waits past the 500 ms timeout; its late firing must not finish the upgrade activity.
        host.waitFor(1000);
        assertFalse(upgrade.isFinishing());
    }
}
