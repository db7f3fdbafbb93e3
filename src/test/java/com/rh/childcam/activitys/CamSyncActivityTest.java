/*
 * Drives CamSyncActivity, the live view, through the CameraPhone host and its camera. Each test
 * opens home, taps the ivSync tab, then checks the screen's views, the static player field read by
 * reflection, and the camera's own state such as its work mode, its files and the phone IP it has
 * registered. Camera events raised through phone.camera reach the screen as pushes; one test
 * writes a push straight to port 9002 instead. A test may build phone itself before openLiveView
 * to prepare the camera first. The @After method closes phone, so every test must leave it set.
 */
package com.rh.childcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.rh.childcam.business.SoundEffect;
import com.selnelor.camplayer.HiCamPlayer;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.host.CameraPhone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** J9: the live view (CamSyncActivity) against the camera stand-in, whose pushes MessageService receives. */
@RunWith(RobolectricTestRunner.class)
public class CamSyncActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by the test and its helpers; openLiveView creates it only when the test has not built
     * it already.
     */
    private CameraPhone phone;

    @After
    public void close() {
        // Closes the phone and camera built for the test, so the next test starts from a fresh
        // host.
        phone.close();
    }

    @Test
    public void liveViewTabShowsStreamTakesPhotoAndUnregistersOnLeaving() throws Exception {
        // Photos are counted before the shot, so the check after it holds whatever files the
        // camera starts with.
        int photos = openLiveView().camera.files("Photo").size();
        // Opening the live view is expected to put the camera in PHOTO mode and to mark the photo
        // button selected before the shutter is used.
        waitUntil(() -> "PHOTO".equals(phone.camera.workMode()) && view(R.id.ivSwitchPhotoGraph).isSelected());
        waitUntil(() -> {
            // The player lives in a static field of the activity and is read by reflection; its
            // mSource must be the camera's RTSP live stream on port 554.
            HiCamPlayer player = ReflectionHelpers.getStaticField(CamSyncActivity.class, "player");
            return player != null && player.isPlaying() && ("rtsp://" + CameraPhone.IP
                    + ":554/bk_livestream/0").equals(ReflectionHelpers.getField(player, "mSource"));
        });

        SoundPool sounds = ReflectionHelpers.getField(SoundEffect.getInstance(), "soundPool");
        // Forgets sounds played before this point, so the shutter check below counts only this
        // shot.
        shadowOf(sounds).clearPlayed();
        // Records every text tvPrompt takes, each ended with ';', so a prompt that shows only
        // briefly is still seen after it is replaced.
        StringBuilder prompts = new StringBuilder();
        ((TextView) view(R.id.tvPrompt)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                prompts.append(s).append(';');
            }
        });
        phone.host.tap("ivCommand");
        // Both the success toast "拍照成功" and a prompt reading "已保存" must appear; the prompt is
        // looked up in the record, not in the current text.
        waitUntil(() -> "拍照成功".equals(ShadowToast.getTextOfLatestToast()) && prompts.indexOf("已保存;") >= 0);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.shutter));
        // The shot must add exactly one file to the camera's Photo folder.
        assertEquals(photos + 1, phone.camera.files("Photo").size());

        // Leaving for home must take the phone off the camera: phoneIp() turns null once the app
        // unregisters.
        phone.host.back();
        assertTrue(phone.host.waitForActivity(MainActivity.class, 5000));
        waitUntil(() -> phone.camera.phoneIp() == null);
    }

    @Test
    public void videoButtonSwitchesModeOnPushAndShutterStartsAndStopsRecording() throws Exception {
        // Movie clips are counted first, since one start and stop of the shutter in video mode
        // must add exactly one.
        int clips = openLiveView().camera.files("Movie").size();
        waitUntil(() -> "PHOTO".equals(phone.camera.workMode()));
        // Tapping the video button must switch the camera to NORM_REC and move the selection from
        // the photo button to the video button.
        phone.host.tap("ivSwitchDv");
        waitUntil(() -> view(R.id.ivSwitchDv).isSelected() && !view(R.id.ivSwitchPhotoGraph).isSelected());
        assertEquals("NORM_REC", phone.camera.workMode());

        phone.host.tap("ivCommand");
        // The first shutter tap starts recording: the timer shows and the shutter stays selected
        // while the camera records; the second tap below reverses both.
        waitUntil(() -> view(R.id.tvTime).getVisibility() == View.VISIBLE && view(R.id.ivCommand).isSelected());
        assertTrue(phone.camera.isRecording());
        phone.host.tap("ivCommand");
        waitUntil(() -> view(R.id.tvTime).getVisibility() == View.GONE && !view(R.id.ivCommand).isSelected());
        assertFalse(phone.camera.isRecording());
        assertEquals(clips + 1, phone.camera.files("Movie").size());
    }

    @Test
    public void sdPromptIsReadOnOpeningAndStorageAndEmergencyPushesUpdateTheScreen() throws Exception {
        // The phone is built here so the SD card can be reported unplugged before the screen
        // opens; openLiveView then reuses this phone.
        phone = new CameraPhone(folder.getRoot());
        phone.camera.sdEvent("STORAGEMNG_DEV_UNPLUGED", "SDPROMPT_OUT");
        openLiveView();
        waitUntil(() -> "SD卡已拔出".contentEquals(((TextView) view(R.id.tvPrompt)).getText()));
        // With no card the shutter is disabled.
        assertFalse(view(R.id.ivCommand).isEnabled());

        phone.camera.sdEvent("STORAGEMNG_MOUNTED", "SDPROMPT_AVAILABLE");
        waitUntil(() -> view(R.id.ivCommand).isEnabled());
        // Once the card is mounted the prompt is cleared to an empty string, not just hidden.
        assertEquals("", ((TextView) view(R.id.tvPrompt)).getText().toString());

        HiCamPlayer player = playingPlayer();
        phone.camera.emergency(true);
        waitUntil(() -> view(R.id.layoutEmrRecording).getVisibility() == View.VISIBLE);
        // the stream's player reports a state change meanwhile: the emergency overlay stays
        ((HiCamPlayer.HiCamPlayerStateListener) ReflectionHelpers.getField(player, "mListener"))
                .onStateChange(player, HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PLAY);
        // Half a second for any reaction to the PLAY state to reach the screen before the overlay
        // is checked.
        phone.host.waitFor(500);
        assertEquals(View.VISIBLE, view(R.id.layoutEmrRecording).getVisibility());
        phone.camera.emergency(false);
        // Ending the emergency hides the overlay as INVISIBLE, not GONE.
        waitUntil(() -> view(R.id.layoutEmrRecording).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void leavingTheCamerasWifiClosesTheLiveViewOnce() throws Exception {
        // The live view is left once and opened again, so a receiver left behind by the first
        // screen would show up as a second toast below.
        openLiveView().host.back();
        waitUntil(() -> phone.camera.phoneIp() == null);
        phone.host.tap("ivSync");
        assertTrue(phone.host.waitForActivity(CamSyncActivity.class, 5000));
        // Waits until the camera has the phone registered again before the network drops.
        waitUntil(() -> CameraPhone.IP.equals(phone.camera.phoneIp()));

        // Toasts are counted before the broadcast; exactly one more must follow it.
        int toasts = shadowOf(phone.host.app()).getShownToasts().size();
        // A plain sendBroadcast is not sticky, so a receiver that skips the replayed sticky state,
        // as WifiDisconnectReceiver does, still gets it; the extra carries a DISCONNECTED Wi-Fi
        // NetworkInfo.
        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        phone.host.app().sendBroadcast(lost);
        // The live view must finish, leaving MainActivity on top, and show the
        // cameralib_wifi_disconnected text.
        assertTrue(phone.host.waitForActivity(MainActivity.class, 5000));
        assertEquals(toasts + 1, shadowOf(phone.host.app()).getShownToasts().size());
        assertEquals(phone.host.app().getString(R.string.cameralib_wifi_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayFollowsThePlayerAndALiveSwitchFailureWithoutPlayerDoesNotCrash() throws Exception {
        openLiveView();
        HiCamPlayer player = playingPlayer();
        // the stream ends once (as the camera's player reports it) and plays again
        ((HiCamPlayer.HiCamPlayerStateListener) ReflectionHelpers.getField(player, "mListener")).onFinish(player);
        // One second for the screen to react to the finish; the same player object must be playing
        // again and the emergency overlay must stay hidden.
        phone.host.waitFor(1000);
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, view(R.id.layoutEmrRecording).getVisibility());

        // crashesDuring lists the exceptions raised while the block runs, so "[]" means none were
        // raised.
        assertEquals("[]", phone.host.crashesDuring(() -> {
            // another screen hides the live view, whose player is released; then the camera's lens switch fails
            phone.host.start(new Intent(phone.host.app(), DevNameModifyActivity.class));
            // A lens switch failure pushed while the live view is hidden and its player released
            // must only show live_switch_failed.
            phone.camera.push("STATEMNG_LIVE_SWITCH", "", "FAILURE");
            waitUntil(() -> phone.host.app().getString(R.string.live_switch_failed).equals(ShadowToast.getTextOfLatestToast()));
            // A further half second, so any work that follows the toast has run before the crash
            // list is read.
            phone.host.waitFor(500);
        }).toString());
    }

    @Test
    public void pushFromACameraThatKeepsTheLinkOpenIsStillRead() throws Exception {
        openLiveView();
        waitUntil(() -> CameraPhone.IP.equals(phone.camera.phoneIp()));
        // The socket to port 9002 stays open until the overlay shows, so the event must be acted
        // on from the bytes received, without waiting for the sender to close the link.
        try (Socket camera = new Socket(CameraPhone.IP, 9002)) {
            camera.getOutputStream().write(("{\"eventid\":\"STATEMNG_EMR_BEGIN\",\"arg1\":\"0\",\"arg2\":\"NORM_REC\","
                    + "\"payload\":\"\",\"result\":\"SUCCESS\"}").getBytes(StandardCharsets.UTF_8));
            waitUntil(() -> view(R.id.layoutEmrRecording).getVisibility() == View.VISIBLE);
        }
    }

    /** Home with the camera connected, then the live-view tab. */
    private CameraPhone openLiveView() throws Exception {
        // Created only when the test has not built it, so camera state set beforehand is kept.
        if (phone == null) {
            phone = new CameraPhone(folder.getRoot());
        }
        // Brings up MainActivity with the camera connected before the live-view tab is tapped.
        phone.openHome();
        phone.host.tap("ivSync");
        assertTrue(phone.host.waitForActivity(CamSyncActivity.class, 5000));
        return phone;
    }

    /** The live view's player, once it plays the stream. */
    private HiCamPlayer playingPlayer() {
        // Waits until the static field holds a playing player, then reads the field again to
        // return it.
        waitUntil(() -> {
            HiCamPlayer player = ReflectionHelpers.getStaticField(CamSyncActivity.class, "player");
            return player != null && player.isPlaying();
        });
        return ReflectionHelpers.getStaticField(CamSyncActivity.class, "player");
    }

    private View view(int id) {
        // Looks in whichever activity is on top, so ids resolve on the screen under test.
        return phone.host.top().findViewById(id);
    }

    private void waitUntil(BooleanSupplier condition) {
        // Polls the condition for up to 10 seconds and fails the test with "timed out" otherwise.
        assertTrue("timed out", phone.host.waitUntil(condition, 10000));
    }
}
