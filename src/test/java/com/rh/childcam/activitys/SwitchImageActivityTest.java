/*
 * Drives the photo viewer end to end on a phone rendered by Robolectric. Each test starts on the
 * album, opens a folder grid and taps a cell. It then checks the viewer by sampling the colour at
 * the centre of the drawn view. The helpers chain together: folder waits until the grid has listed
 * and laid out every cell, open taps one cell and waits for the viewer, menu shows the toolbar and
 * picks an entry, and waitShown polls shown until the expected colour appears. The camera card
 * lives in a per-test temporary folder, so tests delete or copy files there to set up each case.
 */
package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.selnelor.cameralib.ui.dialog.FileInfoActivity;
import com.selnelor.cameralib.utils.GlobalData;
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

import java.io.File;
import java.nio.file.Files;

/** J12: the photo viewer opened from the album, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchImageActivityTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so card contents
     * and downloads never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraPhone phone;
    private PhoneHost host;

    @Before
    public void openHome() throws Exception {
        // The camera serves the "card" subfolder, which is why tests reach card/Photo/... under
        // the folder root to change what the camera holds.
        phone = new CameraPhone(folder.newFolder("card"));
        host = phone.host;
        phone.openHome();
        // Every test begins on the album opened from the home screen's photo button.
        host.tap("ivPhoto");
    }

    @After
    public void close() {
        // Runs even when a test fails, so the next test builds a new phone.
        phone.close();
    }

    // The camera's photos, newest first: IMG_0003 blue, IMG_0002 green, IMG_0001 red.

    @Test
    public void cameraPhotoDownloadsSwipesShowsInfoDownloadsAndDeletes() {
        // Opens the newest of the three photos in the Photo folder.
        open(folder("Photo", 3), "IMG_0003.JPG");
        waitShown("blue");
        // The thumbnail may show first; the full photo lands in the cache after it.
        waitUntil(new File(GlobalData.localDataPath, "cache/HomeWiFi/IMG_0003.JPG")::isFile);
        // a photo the viewer holds is downloaded from its cache: the camera no longer has it
        assertTrue(new File(folder.getRoot(), "card/Photo/IMG_0003.JPG").delete());
        // The download must complete with the camera copy gone, and the viewer must still be on
        // top afterwards.
        menu("ibdownload");
        waitUntil(new File(GlobalData.localDataPath, "download/Photo/IMG_0003.JPG")::isFile);
        assertTrue(host.waitForActivity(SwitchImageActivity.class, 5000));

        // A leftward drag (negative x) moves to the next, older photo, so the view goes from blue
        // IMG_0003 to green IMG_0002.
        host.swipe("switch_image_view", -200, 0);
        waitShown("green");

        // The info screen must describe the photo now shown, IMG_0002, not the one first opened:
        // its name, its camera-side path and a size in KB.
        menu("ibfileInfo");
        assertTrue(host.waitForActivity(FileInfoActivity.class, 5000));
        assertTrue(host.text("cameralib_tv_file_name").endsWith("IMG_0002.JPG"));
        assertTrue(host.text("cameralib_tv_storage_path").endsWith("http://127.0.0.1/sd/Photo/IMG_0002.JPG"));
        assertTrue(host.text("cameralib_tv_file_size").endsWith(" KB"));
        // Closing the info screen returns to the viewer, so the delete below acts on IMG_0002.
        host.tap("cameralib_btn_ok");

        menu("ibdelete");
        host.tap("cameralib_btn_ok");
        // After the middle photo is deleted, the viewer moves on to the next older one, red
        // IMG_0001, and the camera listing no longer has IMG_0002.
        waitShown("red");
        assertFalse(phone.camera.files("Photo").contains("sd/Photo/IMG_0002.JPG"));
    }

    @Test
    public void swipesWrapAroundAndDeletingTheLastPhotoShowsTheFirst() {
        open(folder("Photo", 3), "IMG_0003.JPG");
        waitShown("blue");
        host.swipe("switch_image_view", 200, 0); // previous of the first is the last
        waitShown("red");
        host.swipe("switch_image_view", -200, 0); // next of the last is the first
        waitShown("blue");
        // This leaves the viewer on the last photo, so the deletion below tests the wrap to the
        // front.
        host.swipe("switch_image_view", 200, 0);
        waitShown("red");

        menu("ibdelete");
        // Cancel must leave both the shown photo and the camera's three files alone; the 300 ms
        // wait gives a wrongly started deletion time to show.
        host.tap("cameralib_btn_cancel");
        host.waitFor(300);
        assertEquals("red", shown());
        assertEquals(3, phone.camera.files("Photo").size());

        menu("ibdelete");
        host.tap("cameralib_btn_ok");
        // Deleting the last photo wraps to the first, blue, and leaves two files on the camera.
        waitShown("blue");
        assertEquals(2, phone.camera.files("Photo").size());
    }

    @Test
    public void phonePhotoSharesPlaysTheClipBesideItAndClosesWhenAllAreDeleted() throws Exception {
        // Fills the phone-side EMR folder with a photo copied from red IMG_0001 and a clip; the
        // photo's higher number makes it come first, newest first.
        File dir = new File(GlobalData.localDataPath, "download/EMR");
        dir.mkdirs();
        File photo = new File(dir, "EMR_0002.JPG");
        File clip = new File(dir, "EMR_0001.MP4");
        Files.copy(new File(folder.getRoot(), "card/Photo/IMG_0001.JPG").toPath(), photo.toPath());
        Files.copy(new File(folder.getRoot(), "card/EMR/EMR_0001.MP4").toPath(), clip.toPath());
        // The phone tab must exist before it can be tapped.
        waitUntil(() -> host.find("llPhotoTabPhone") != null);
        host.tap("llPhotoTabPhone");
        // The folder counts both files, so it must list 2 cells.
        open(folder("EMR", 2), "EMR_0002.JPG");
        waitShown("red");

        menu("ibshare");
        // The share is read from the last intent the host recorded: a chooser wrapping
        // ACTION_SEND, whose stream is a file-provider content URI ending in the photo's download
        // path.
        Intent chooser = host.systemIntents.get(host.systemIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.selnelor.dashcam.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/download/EMR/EMR_0002.JPG"));

        // Swiping next from the photo shows the clip, which offers a play button in place of a
        // picture.
        host.swipe("switch_image_view", -200, 0);
        waitUntil(() -> host.find("playVideo") != null);
        host.tap("playVideo");
        assertTrue(host.waitForActivity(VideoControlActivity.class, 5000));
        // A 5 s duration and the title "(1/1)" show the player was given only the clip, not the
        // photo beside it.
        waitUntil(() -> "00:00:05".equals(host.text("tvDuration")));
        assertEquals("EMR_0001.MP4 (1/1)", host.text("tvTitle"));
        host.tap("ivBack");
        assertTrue(host.waitForActivity(SwitchImageActivity.class, 5000));

        // The first delete removes the clip file and falls back to the photo. Deleting that last
        // item closes the viewer back to main and removes the photo file.
        menu("ibdelete");
        host.tap("cameralib_btn_ok");
        waitUntil(() -> !clip.exists());
        waitShown("red");
        menu("ibdelete");
        host.tap("cameralib_btn_ok");
        assertTrue(host.waitForActivity(MainActivity.class, 5000));
        assertFalse(photo.exists());
    }

    @Test
    public void fullPhotoIsDownloadedForANetworkWithNoCacheFolderYet() {
        // The grid is taken before the cache is cleared so that its cells can still be tapped
        // afterwards.
        GridView grid = folder("Photo", 3);
        File cache = new File(GlobalData.localDataPath, "cache/HomeWiFi");
        host.waitFor(1000); // the album's thumbnails are cached
        // File.delete fails on a non-empty directory, so the files go first. listFiles returns
        // null for a missing folder, which is why the thumbnails must be cached before this loop.
        for (File file : cache.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(cache.delete());
        open(grid, "IMG_0003.JPG");
        waitUntil(new File(cache, "IMG_0003.JPG")::isFile);
        waitShown("blue");
    }

    private GridView folder(String name, int count) {
        // Taps the entry named like the folder, then waits until the adapter holds count items and
        // all count cells are laid out. For example, folder("Photo", 3) returns only once both are
        // 3, so a cell can be tapped at once.
        waitUntil(() -> host.find(name) != null);
        host.tap(name);
        GridView grid = (GridView) host.find("ibImgGridView");
        waitUntil(() -> grid.getCount() == count && grid.getChildCount() == count);
        return grid;
    }

    /** Taps the album's cell of the named file, as a finger does. */
    private void open(GridView grid, String name) {
        phone.tapAlbumItem(grid, name);
        // The viewer must reach the top within 5 s of the tap.
        assertTrue(host.waitForActivity(SwitchImageActivity.class, 5000));
    }

    /** Opens the viewer's file menu (a tap shows the toolbar first) and taps an entry. */
    private void menu(String item) {
        // The toolbar stays hidden until the image is tapped; a zero-length swipe acts as that tap
        // and is skipped when the menu button already shows.
        if (host.find("ibPreviewMenu") == null) {
            host.swipe("switch_image_view", 0, 0);
        }
        host.waitFor(400); // the finger moves to the menu button (and a swipe next is no double tap)
        host.tap("ibPreviewMenu");
        host.tap(item);
    }

    /** The colour of the photo shown in the middle of the viewer: red, green, blue or none. */
    private String shown() {
        View view = host.find("switch_image_view");
        if (view == null) {
            return "none";
        }
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Only the centre pixel counts, so a neighbouring photo partly visible during a swipe does
        // not change the answer.
        int c = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        // A channel must exceed both others by more than 60. For example, (200, 30, 40) gives red
        // because 200 > 90 and 200 > 100, while (120, 100, 90) gives none.
        return r > g + 60 && r > b + 60 ? "red" : g > r + 60 && g > b + 60 ? "green" : b > r + 60 && b > g + 60 ? "blue" : "none";
    }

    private void waitShown(String color) {
        // Polls through waitUntil, so a colour that never appears fails after 10 s.
        waitUntil(() -> color.equals(shown()));
    }

    private void waitUntil(java.util.function.BooleanSupplier condition) {
        // The host's own result is asserted, and the message names the top activity to show where
        // the flow stopped.
        assertTrue("not reached; top " + host.top(), host.waitUntil(condition, 10000));
    }
}
