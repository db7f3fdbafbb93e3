/*
 * Sends player commands to PlayControlThread through a Handler on its looper and collects what the
 * thread posts back on a main-looper Handler. The one test pulls a clip from CameraStandIn, then
 * pauses, seeks and stops, and checks that commands after the stop fail. await pumps the main
 * looper until a result of the wanted kind arrives.
 */
package com.selnelor.cameralib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraStandIn;

import java.util.ArrayList;
import java.util.List;

/** The player's commands (VideoControlActivity to PlayControlThread) and the results they post back. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlThreadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Message> results = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message, since the one passed in is recycled once dispatch
            // returns.
            results.add(Message.obtain(msg));
        }
    };

    @Test
    public void commandsPostTheirResultsAndSeekTakesSecondsTimesPercent() throws Exception {
        // The URL below takes its port from camera.port(), since 0 is passed here rather than a
        // fixed port.
        CameraStandIn camera = CameraStandIn.start("127.0.0.1", 0, folder.getRoot());
        PlayControlThread thread = new PlayControlThread("player", ui, RuntimeEnvironment.getApplication());
        thread.start();
        // The thread itself is the Handler's callback, so each command message is handled on the
        // player's looper.
        Handler control = new Handler(thread.getLooper(), thread);
        thread.startPlayer(null);

        // a dash camera's clip is read from its small copy, Movie_s/MOV_0001_s.MP4
        new java.io.File(folder.getRoot(), "Movie/MOV_0001.MP4").delete();
        control.obtainMessage(PlayControlThread.VIDEO_PULL, "http://127.0.0.1:" + camera.port() + "/sd/Movie/MOV_0001.MP4").sendToTarget();
        assertEquals(PlayControlThread.CONTROL_SUCCESS, await(PlayControlThread.LOCAL_PLAY_SET_URI_RESULT).arg1);
        await(PlayControlThread.UPDATE_PLAY_STATE_PLAYING);
        assertEquals(5000, thread.getDuration());

        control.obtainMessage(PlayControlThread.VIDEO_PAUSE).sendToTarget();
        assertEquals(PlayControlThread.CONTROL_SUCCESS, await(PlayControlThread.VIDEO_PAUSE_RESULT).arg1);
        await(PlayControlThread.UPDATE_PLAY_STATE_PAUSED);
        control.obtainMessage(PlayControlThread.VIDEO_SEEK, 5 * 60).sendToTarget(); // 60 % of 5 s
        assertEquals(PlayControlThread.CONTROL_SUCCESS, await(PlayControlThread.VIDEO_SEEK_RESULT).arg1);
        // The seek argument is seconds times percent, 5 × 60 = 300, which lands at 300 / 100 = 3
        // s, read back as 3000 ms.
        assertEquals(3000, thread.getCurrentPosition());

        control.obtainMessage(PlayControlThread.VIDEO_STOP).sendToTarget();
        assertEquals(PlayControlThread.CONTROL_SUCCESS, await(PlayControlThread.VIDEO_STOP_RESULT).arg1);
        // with no player left a command fails, and a volume still answers as a volume result
        control.obtainMessage(PlayControlThread.VIDEO_PLAY).sendToTarget();
        // A play with no player answers UNSUPPORT_OPERATE rather than a play result, carrying
        // CONTROL_FAIL in arg1.
        assertEquals(PlayControlThread.CONTROL_FAIL, await(PlayControlThread.UNSUPPORT_OPERATE).arg1);
        control.obtainMessage(PlayControlThread.SET_VOLUME, 5).sendToTarget();
        assertEquals(PlayControlThread.CONTROL_FAIL, await(PlayControlThread.SET_VOLUME_RESULT).arg1);

        thread.quit();
        camera.stop();
    }

    private Message await(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // idle runs the messages already queued on the main looper on this thread, which is
            // how handleMessage fills results.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : results) {
                if (m.what == what) {
                    // Removing inside the loop is fine only because the method returns at once,
                    // and it keeps a later await from matching the same message twice.
                    results.remove(m);
                    return m;
                }
            }
            Thread.sleep(10);
        }
        // After 5 s without a match the error names the wanted code and how many other results are
        // waiting.
        throw new AssertionError("no result " + what + " among " + results.size());
    }
}
