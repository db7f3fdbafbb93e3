/*
 * Plays camera clips in the player activity reached from the album grid. It checks the player
 * through its views: the duration and position texts, the title with index and count, and the
 * drawable resource behind the play button. Setup opens the album, open taps a clip, and waitUntil
 * polls for up to 10 s. After drags, volume and brightness are read back from AudioManager and
 * from the window attributes. The card lives in a per-test temporary folder, so a test can remove
 * a file before the tap.
 */
package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J13: a camera clip tapped in the album plays in the player against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoControlActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraPhone phone;
    private PhoneHost host;

    @Before
    public void openAlbum() throws Exception {
        // The camera serves this "card" folder, which is why the failure test deletes a file under
        // it.
        phone = new CameraPhone(folder.newFolder("card"));
        host = phone.host;
        phone.openHome();
        host.tap("ivPhoto");
    }

    @After
    public void close() {
        phone.close();
    }

    // The album's Movie folder, newest first: MOV_0002 (8 s), MOV_0001 (5 s).

    @Test
    public void clipPlaysPausesSeeksEndsAndGoesToTheNext() {
        // The newest of the two clips, so the title counts it as 1 of 2.
        open("MOV_0002.MP4");
        waitUntil(() -> "00:00:08".equals(host.text("tvDuration")));
        assertEquals("MOV_0002.MP4 (1/2)", host.text("tvTitle"));
        // Playback starts on its own; the button shows pause while the clip plays.
        assertEquals(R.drawable.selector_button_pause, playIcon());

        host.tap("ivPlay");
        waitUntil(() -> playIcon() == R.drawable.selector_button_play);
        // Pausing must freeze the position text: it is read again 1.2 s later and must match.
        String paused = host.text("tvCurrentPosition");
        host.waitFor(1200);
        assertEquals(paused, host.text("tvCurrentPosition"));
        host.tap("ivPlay");
        waitUntil(() -> playIcon() == R.drawable.selector_button_pause);

        // A 110-pixel rightward drag on the seek bar lands at about 90 %, so the position reaches
        // 7 of the 8 seconds.
        host.swipe("sbProgress", 110, 0); // to about 90 %
        waitUntil(() -> "00:00:07".equals(host.text("tvCurrentPosition")));
        waitUntil(() -> playIcon() == R.drawable.selector_button_play); // the end of the clip
        // At the end of the clip the position resets to 00:00:00 while the duration stays at the
        // full 8 s.
        assertEquals("00:00:00", host.text("tvCurrentPosition"));
        assertEquals("00:00:08", host.text("tvDuration"));

        // Next moves to the older clip, 2 of 2, which starts playing with a 5 s duration.
        host.tap("ivNext");
        waitUntil(() -> "00:00:05".equals(host.text("tvDuration")));
        assertEquals("MOV_0001.MP4 (2/2)", host.text("tvTitle"));
        assertEquals(R.drawable.selector_button_pause, playIcon());
    }

    @Test
    public void dragUpOnTheRightRaisesTheVolumeAndOnTheLeftTheBrightness() {
        open("MOV_0002.MP4");
        waitUntil(() -> "00:00:08".equals(host.text("tvDuration")));
        // Reads the music stream volume from the system audio service before and after the drag.
        AudioManager audio = (AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Drags 100 pixels up from the duration text on the right. The volume level text must show
        // the new stream volume, and the brightness panel must stay hidden.
        host.swipe("tvDuration", 0, -100);
        int after = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(after > before);
        assertEquals(String.valueOf(after), host.text("tvVolumeLevel"));
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.layoutBrightness).getVisibility());

        // Sets the system brightness to 100 of 255, so the window brightness after the left-side
        // drag must exceed 100/255, about 0.392.
        android.provider.Settings.System.putInt(host.app().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 100);
        host.swipe("tvCurrentPosition", 0, -100);
        assertTrue(host.top().getWindow().getAttributes().screenBrightness > 100 / 255f);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.layoutBrightness).getVisibility());
    }

    @Test
    public void clipGoneFromTheCameraShowsThePlayFailure() {
        // The grid is fetched before the file is removed, so the album still lists both clips.
        GridView grid = album();
        // Removing card/Movie_s/MOV_0002_s.MP4 before the tap makes this clip fail. The failure
        // shows as the play-fail toast, the play icon and a zero duration.
        new File(folder.getRoot(), "card/Movie_s/MOV_0002_s.MP4").delete();
        open(grid, "MOV_0002.MP4");
        waitUntil(() -> host.app().getString(R.string.video_play_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.selector_button_play, playIcon());
        assertEquals("00:00:00", host.text("tvDuration"));
    }

    private GridView album() {
        waitUntil(() -> host.find("ibImgGridView") != null);
        GridView grid = (GridView) host.find("ibImgGridView");
        // Waits for both clips to be laid out as cells before one is tapped.
        waitUntil(() -> grid.getChildCount() == 2);
        return grid;
    }

    private void open(String name) {
        open(album(), name);
    }

    /** Taps the album's cell of the named clip, as a finger does. */
    private void open(GridView grid, String name) {
        phone.tapAlbumItem(grid, name);
        assertTrue(host.waitForActivity(VideoControlActivity.class, 5000));
    }

    private int playIcon() {
        // Returns the resource id that the button's current drawable was created from, using
        // Robolectric's shadow, so it can be compared with the selector ids.
        return shadowOf(((ImageView) host.top().findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    private void waitUntil(java.util.function.BooleanSupplier condition) {
        // Fails with the top activity in the message if the condition does not hold within 10 s.
        assertTrue("not reached; top " + host.top(), host.waitUntil(condition, 10000));
    }
}
