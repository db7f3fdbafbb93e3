/*
 * Checks the album tab and its edit bar against the camera's files, which live in the
 * TemporaryFolder with one subfolder per album folder. openAlbum goes home, taps the album tab and
 * keeps the GridView that the later helpers read. shown() gives the URLs of the item views the
 * grid has built, while listed() reads the adapter's whole list by reflection. Downloads land
 * under GlobalData.localDataPath/download and are reached through local(). Expected orders come
 * from newestFirst, the reverse of the camera's listing, and every wait polls for up to 15
 * seconds.
 */
package com.rh.childcam.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.rh.childcam.adapter.PhotoAdapter;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.dialog.DownloadExceptionActivity;
import com.selnelor.cameralib.utils.GlobalData;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The album tab (J10) and its edit bar (J11) against the camera stand-in's files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFragmentTest {
    /**
     * The camera's media: its root holds folders such as Movie and Photo, which the tests copy
     * into and read from.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraPhone phone;
    private PhoneHost host;
    /**
     * Set by openAlbum; select, shown and the thumbnail checks all read it, so they must run after
     * openAlbum.
     */
    private GridView grid;

    @Before
    public void setUp() throws IOException {
        phone = new CameraPhone(folder.getRoot());
        host = phone.host;
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void albumShowsFoldersThumbnailsAndPlayMarksSwitchesFolderAndRefreshesOnPull() throws IOException {
        openAlbum();
        waitShown(newestFirst("Movie"));
        // Opening the album is expected to have asked the camera for album access.
        assertTrue(phone.camera.albumAccess());
        // Each folder has a chip the host finds by its text.
        for (String chip : new String[]{"Movie", "EMR", "Photo"}) {
            assertNotNull(chip, host.find(chip));
        }
        // Movie holds videos, so every item must show its play mark; Photo, checked below, holds
        // none.
        assertShown(true);
        host.tap("Photo");
        waitShown(newestFirst("Photo"));
        assertShown(false);

        // the camera takes a photo; a pull on the grid lists it
        File media = new File(folder.getRoot(), "Photo");
        // Adds IMG_0004 together with its .THM thumbnail, making four photos in all.
        Files.copy(new File(media, "IMG_0003.JPG").toPath(), new File(media, "IMG_0004.JPG").toPath());
        Files.copy(new File(media, "IMG_0003.THM").toPath(), new File(media, "IMG_0004.THM").toPath());
        // A downward drag at x 100: down at y 100, moves to 300 and 500, up at 500, each event 50
        // ms after the one before.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}}) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, e[0], 100, e[1], 0));
        }
        waitShown(newestFirst("Photo"));
        assertEquals(4, shown().size());
    }

    @Test
    public void longFolderIsReadInPagesWithNoFileMissedOrRepeated() throws IOException {
        File movie = new File(folder.getRoot(), "Movie");
        // i from 3 to 250 gives 248 copies of MOV_0001, so with MOV_0001 and MOV_0002 the folder
        // holds 250 clips, more than one page.
        for (int i = 3; i <= 250; i++) {
            Files.copy(new File(movie, "MOV_0001.MP4").toPath(), new File(movie, String.format("MOV_%04d.MP4", i)).toPath());
        }
        openAlbum();
        List<String> expected = newestFirst("Movie");
        // listed() is read rather than shown(), since the grid builds views only for visible
        // items; waiting for the size and then comparing whole lists catches a repeated or missed
        // page as well as a wrong order.
        waitUntil(() -> listed().size() >= expected.size());
        assertEquals(expected, listed());
    }

    @Test
    public void editBarDeletesSelectedFilesOnCameraAndListReloads() {
        openAlbum();
        host.tap("Photo");
        waitShown(newestFirst("Photo"));
        host.tap("ivEdit");
        assertTrue(host.find("llPhotoOpt").isShown());
        // Newest first, the grid shows IMG_0003, IMG_0002, IMG_0001, so positions 0 and 2 remove
        // IMG_0003 and IMG_0001 and leave IMG_0002.
        select(0, 2);
        host.tap("ivDel");
        waitUntil(() -> phone.camera.files("Photo").equals(List.of("sd/Photo/IMG_0002.JPG")));
        // Home comes back on top once the delete ends, and the grid reloads without the deleted
        // files.
        assertTrue(host.waitForActivity(MainActivity.class, 10000));
        waitShown(newestFirst("Photo"));
        assertEquals(host.app().getString(R.string.deletefile_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPutsSelectedFilesIntoThePhoneAlbum() {
        openAlbum();
        waitShown(newestFirst("Movie"));
        host.tap("ivEdit");
        // Position 0 is the newest clip, MOV_0002, which must arrive as
        // download/Movie/MOV_0002.MP4.
        select(0);
        host.tap("ivDownload");
        File clip = local("Movie/MOV_0002.MP4");
        waitUntil(clip::isFile);
        assertTrue(host.waitForActivity(MainActivity.class, 10000));
        host.tap("ivEdit");
        // The phone tab, reached with the edit bar up, then lists the downloaded file by its local
        // path.
        host.tap("llPhotoTabPhone");
        waitShown(List.of(clip.getPath()));
    }

    @Test
    public void sameNamedFilesAskOnlyNewKeepBothOrOverwriteAll() throws IOException {
        // The camera's bytes and a different local file of the same name tell which copy ends up
        // under which name.
        byte[] camera = Files.readAllBytes(new File(folder.getRoot(), "Photo/IMG_0003.JPG").toPath());
        byte[] earlier = "an earlier download".getBytes();
        local("Photo").mkdirs();
        Files.write(local("Photo/IMG_0003.JPG").toPath(), earlier);
        openAlbum();
        host.tap("Photo");
        waitShown(newestFirst("Photo"));
        host.tap("ivEdit");

        // Positions 0 and 1 are IMG_0003 and IMG_0002; only new downloads IMG_0002 and leaves the
        // earlier IMG_0003 untouched.
        download("cameralib_btn_only_new", 0, 1);
        waitUntil(local("Photo/IMG_0002.JPG")::isFile);
        assertArrayEquals(earlier, Files.readAllBytes(local("Photo/IMG_0003.JPG").toPath()));

        // Keep both stores the camera copy as IMG_0003_1.JPG beside the earlier file.
        download("cameralib_btn_keep_both", 0);
        waitUntil(local("Photo/IMG_0003_1.JPG")::isFile);
        assertArrayEquals(camera, Files.readAllBytes(local("Photo/IMG_0003_1.JPG").toPath()));
        assertArrayEquals(earlier, Files.readAllBytes(local("Photo/IMG_0003.JPG").toPath()));

        // Overwrite replaces IMG_0003.JPG with the camera's bytes, leaving three files: IMG_0002,
        // IMG_0003 and IMG_0003_1.
        download("cameralib_btn_overwrite", 0);
        waitUntil(() -> local("Photo/IMG_0003.JPG").length() == camera.length);
        assertEquals(3, local("Photo").list().length);
    }

    @Test
    public void keepBothNamesACachedPhotoByItsOwnClashNotByTheFileBefore() throws IOException {
        local("Photo").mkdirs();
        Files.write(local("Photo/IMG_0003.JPG").toPath(), "an earlier download".getBytes());
        // A copy of IMG_0002 already sits in the per-SSID cache, so that photo is a cached one.
        File cached = new File(GlobalData.localDataPath, "cache/" + CameraPhone.SSID + "/IMG_0002.JPG");
        cached.getParentFile().mkdirs();
        Files.copy(new File(folder.getRoot(), "Photo/IMG_0002.JPG").toPath(), cached.toPath());
        openAlbum();
        host.tap("Photo");
        waitShown(newestFirst("Photo"));
        host.tap("ivEdit");

        // IMG_0003 clashes and becomes IMG_0003_1; IMG_0002, selected after it, has no clash of
        // its own and must keep its name.
        download("cameralib_btn_keep_both", 0, 1);
        // Either name ends the wait, so a wrong suffix fails the assert below instead of timing
        // out.
        waitUntil(() -> local("Photo/IMG_0002.JPG").isFile() || local("Photo/IMG_0002_1.JPG").isFile());
        assertTrue(local("Photo/IMG_0003_1.JPG").isFile());
        assertTrue(local("Photo/IMG_0002.JPG").isFile());
    }

    @Test
    public void phoneAlbumDeleteOfAFileAlreadyGoneIsNotReportedDone() throws IOException {
        local("Photo").mkdirs();
        Files.copy(new File(folder.getRoot(), "Photo/IMG_0001.JPG").toPath(), local("Photo/IMG_0001.JPG").toPath());
        openAlbum();
        host.tap("llPhotoTabPhone");
        host.tap("Photo");
        // Another app deletes the photo once the album has read it (its thumbnail shows): on this
        // host a read still under way would make the file again, as Robolectric opens every file
        // read-write.
        waitUntil(() -> shown().size() == 1 && thumbnailsShown());
        // The file is gone before the delete is asked for.
        assertTrue(local("Photo/IMG_0001.JPG").delete());
        host.tap("ivEdit");
        select(0);
        host.tap("ivDel");
        // Waiting for either toast lets a wrong success report fail the check at once, not by
        // timeout.
        List<String> words = List.of(host.app().getString(R.string.deletefile_success), host.app().getString(R.string.delete_finish_failed));
        waitUntil(() -> words.contains(ShadowToast.getTextOfLatestToast()));
        // The delete of a file already gone must report delete_finish_failed.
        assertEquals(words.get(1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneAlbumSharesThroughChooserAndDeletesLocalFiles() throws IOException {
        local("Photo").mkdirs();
        for (String name : new String[]{"IMG_0001.JPG", "IMG_0002.JPG"}) {
            Files.copy(new File(folder.getRoot(), "Photo/" + name).toPath(), local("Photo/" + name).toPath());
        }
        openAlbum();
        host.tap("llPhotoTabPhone");
        host.tap("Photo");
        waitUntil(() -> shown().size() == 2);
        host.tap("ivEdit");
        select(0, 1);
        host.tap("ivDownload");
        // host.systemIntents records intents sent outside the app; the last one is the share
        // chooser.
        Intent chooser = host.systemIntents.get(host.systemIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The send must grant read access to its content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.selnelor.dashcam.fileprovider", uri.getAuthority());
            // Each URI comes from the app's FileProvider and points into DashCam/download/Photo
            // under the file's own name.
            assertTrue(uri.getPath(), uri.getPath().endsWith("/DashCam/download/Photo/" + uri.getLastPathSegment()));
        }

        // Item 1 is kept; deleting item 0 must leave only it, both on disk and in the grid.
        String kept = shown().get(1);
        select(0);
        host.tap("ivDel");
        waitUntil(() -> local("Photo").list().length == 1);
        assertTrue(host.waitForActivity(MainActivity.class, 10000));
        waitShown(List.of(kept));
    }

    @Test
    public void adapterReadsShortNamesAndReusesItsBlankView() {
        List<HiDefine.PathConnection> list = new ArrayList<>();
        list.add(new HiDefine.PathConnection());
        // A path under sd/DCIM, whose name gives the adapter no time, so getFirstPhotoTime returns
        // an empty string.
        list.get(0).strPath = GlobalData.CAMERA_DEVICE.getDownloadPath() + "sd/DCIM/IMG_0001.JPG";
        PhotoAdapter adapter = new PhotoAdapter(host.app(), 0, list);
        assertEquals("", adapter.getFirstPhotoTime());
        FrameLayout parent = new FrameLayout(host.app());
        // Position 1 lies past the single item; the view returned there is passed back as
        // convertView for position 0, which must still give an item with its thumbnail view.
        View blank = adapter.getView(1, null, parent);
        assertNotNull(adapter.getView(0, blank, parent).findViewById(R.id.ivPhotoSnail));
    }

    @Test
    public void thumbnailCutOffByATimeoutIsNotKept() throws Exception {
        String ip = GlobalData.CAMERA_DEVICE.ip;
        // A server on CameraPhone.IP with a free port and a backlog of one, answering one
        // thumbnail request.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName(CameraPhone.IP))) {
            // the camera sends half a thumbnail, then nothing more
            new Thread(() -> {
                try (Socket s = stalled.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                        // the request, up to its blank line
                    }
                    // Promises 2048 bytes but sends only 1024, so the phone's read is cut off by
                    // its timeout.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2048\r\n\r\n".getBytes());
                    s.getOutputStream().write(new byte[1024]);
                    s.getOutputStream().flush();
                    // Blocks until the phone closes the connection, keeping the reply incomplete
                    // for as long as the phone waits.
                    request.read();         // until the phone gives up and closes
                } catch (Exception ignored) {
                    // the test is over
                }
            }).start();
            // Points the download path at the server; the finally block restores the address for
            // the other tests.
            GlobalData.CAMERA_DEVICE.ip = CameraPhone.IP + ":" + stalled.getLocalPort();
            List<HiDefine.PathConnection> list = new ArrayList<>();
            list.add(new HiDefine.PathConnection());
            list.get(0).strPath = GlobalData.CAMERA_DEVICE.getDownloadPath() + "sd/Photo/IMG_0009.JPG";
            PhotoAdapter adapter = new PhotoAdapter(host.app(), 0, list);
            View item = adapter.getView(0, null, new FrameLayout(host.app()));
            // startTask fetches the thumbnail for the item, and the adapter's taskCollection
            // empties when the task ends.
            adapter.startTask(item, 0);
            Set<?> tasks = ReflectionHelpers.getField(adapter, "taskCollection");
            waitUntil(tasks::isEmpty);
            // The file named by the thumbnail view's image_url tag must not exist, so the partial
            // image was not kept.
            assertFalse(new File((String) item.findViewById(R.id.ivPhotoSnail).getTag(R.string.image_url)).exists());
        } finally {
            GlobalData.CAMERA_DEVICE.ip = ip;
        }
    }

    /** Home, then the album tab: the first folder (Movie) fills the grid. */
    private void openAlbum() {
        // Waits first for the grid view to exist, then for its first items, so later helpers find
        // children.
        phone.openHome();
        host.tap("ivPhoto");
        waitUntil(() -> host.find("ibImgGridView") != null);
        grid = (GridView) host.find("ibImgGridView");
        waitUntil(() -> !shown().isEmpty());
    }

    /** Selects grid items with the edit bar up, taps the download button and picks a clash choice. */
    private void download(String choice, int... positions) {
        select(positions);
        host.tap("ivDownload");
        // DownloadExceptionActivity is the clash dialog; choice is the id name of the button to
        // tap in it.
        assertTrue(host.waitForActivity(DownloadExceptionActivity.class, 5000));
        host.tap(choice);
        assertTrue(host.waitForActivity(MainActivity.class, 10000));
        // Returns once home is back on top and the grid has items again.
        waitUntil(() -> grid.getChildCount() > 0);
    }

    private void select(int... positions) {
        for (int p : positions) {
            // performItemClick needs the item's child view, so only positions the grid has built
            // can be selected; pump then runs the work the clicks queued.
            grid.performItemClick(grid.getChildAt(p), p, grid.getItemIdAtPosition(p));
        }
        host.pump();
    }

    /** Every shown item has the camera's .THM picture, and a play mark exactly when it is a video. */
    private void assertShown(boolean videos) {
        waitUntil(this::thumbnailsShown);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // origin_file holds the item's URL; its part after /sd/, less the four-character
            // extension, plus .THM names the thumbnail, e.g. .../sd/Photo/IMG_0003.JPG gives
            // Photo/IMG_0003.THM.
            String url = (String) item.getTag(R.string.origin_file);
            Bitmap thm = BitmapFactory.decodeFile(new File(folder.getRoot(),
                    url.substring(url.indexOf("/sd/") + 4, url.length() - 4) + ".THM").getPath());
            Bitmap shown = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.ivPhotoSnail)).getDrawable()).getBitmap();
            // One pixel at 80,60 is compared between the .THM file and the bitmap shown.
            assertEquals(url, thm.getPixel(80, 60), shown.getPixel(80, 60));
            assertEquals(videos ? View.VISIBLE : View.GONE, item.findViewById(R.id.ivPlayAble).getVisibility());
        }
    }

    /** Whether every shown item has its thumbnail set. */
    private boolean thumbnailsShown() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A view whose thumbnail is still unset has a null drawable.
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.ivPhotoSnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** The camera's files of a folder as the album shows them: their URLs, newest first. */
    private List<String> newestFirst(String dir) {
        List<String> urls = new ArrayList<>();
        for (String path : phone.camera.files(dir)) {
            urls.add(GlobalData.CAMERA_DEVICE.getDownloadPath() + path);
        }
        // Reversing the camera's listing gives the order the album shows.
        Collections.reverse(urls);
        return urls;
    }

    private File local(String path) {
        return new File(GlobalData.localDataPath, "download/" + path);
    }

    /** The files the grid's items show. */
    private List<String> shown() {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each item view carries its file's URL in the origin_file tag.
            paths.add((String) grid.getChildAt(i).getTag(R.string.origin_file));
        }
        return paths;
    }

    /** The whole list behind the grid, shown or not. */
    private List<String> listed() {
        List<HiDefine.PathConnection> list = ReflectionHelpers.getField(grid.getAdapter(), "mPathConList");
        List<String> paths = new ArrayList<>();
        // Iterates a copy of the adapter's list, so the loop never walks the list itself while
        // pages are added.
        for (HiDefine.PathConnection item : new ArrayList<>(list)) {
            paths.add(item.strPath);
        }
        return paths;
    }

    private void waitShown(List<String> expected) {
        waitUntil(() -> expected.equals(shown()));
    }

    private void waitUntil(BooleanSupplier condition) {
        // Polls for up to 15 seconds and fails the test with "timed out" otherwise.
        assertTrue("timed out", host.waitUntil(condition, 15000));
    }
}
