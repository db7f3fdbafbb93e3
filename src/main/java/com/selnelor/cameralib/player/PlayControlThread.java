/*
 * Runs playback commands on its own HandlerThread. handleMessage takes a command code, drives an
 * ICameraPlayer under mPlayLock, and posts a result message to the UI handler with CONTROL_SUCCESS
 * or CONTROL_FAIL in arg1; the player is always a CameraPlayerImpl created here. The same object
 * is registered as the player's listener, so transport, error and seek-buffering callbacks become
 * UI messages. startPlayer must store the surface before a VIDEO_PULL creates the player.
 * stopPlayer sets mBquit, clears pending UI messages and releases the player, and commands are
 * then ignored until startPlayer runs again. bPlaying tracks whether playback is believed active
 * and gates progress updates.
 */
package com.selnelor.cameralib.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.Utility;
import com.selnelor.dashcam.utils.LogAgent;

public class PlayControlThread extends HandlerThread implements Handler.Callback, ICameraPlayer.HiDVPlayerListener {
    /**
     * Values placed in arg1 of every command result message.
     */
    public final static int CONTROL_SUCCESS = 100;
    public final static int CONTROL_FAIL = 101;

    /**
     * The what codes of messages sent to the UI handler from player callbacks.
     */
    public final static int UNSUPPORT_OPERATE = 200;
    public final static int UPDATE_POSITION = 201;
    public final static int UPDATE_VOLUME = 202;
    public final static int UPDATE_PLAY_STATE_PLAYING = 203;
    public final static int UPDATE_PLAY_STATE_PAUSED = 204;
    public final static int UPDATE_PLAY_STATE_STOPPED = 205;
    public final static int UPDATE_PLAY_STATE_NO_MEDIA_PRESENT = 206;
    public final static int PLAY_ERROR = 400;

    /**
     * Command codes accepted by handleMessage: VIDEO_PULL expects the URL in obj, and VIDEO_SEEK
     * and SET_VOLUME expect an Integer in obj.
     */
    public final static int VIDEO_PULL = 12;
    public final static int VIDEO_PLAY = 13;
    public final static int VIDEO_STOP = 14;
    public final static int VIDEO_PAUSE = 15;
    public final static int VIDEO_SEEK = 16;
    public final static int SET_VOLUME = 17;

    /**
     * The what code of the result message for each command. For VIDEO_PULL, VIDEO_PLAY,
     * VIDEO_STOP, VIDEO_PAUSE, VIDEO_SEEK and IMAGE_PLAY, a missing player leaves what at
     * UNSUPPORT_OPERATE instead.
     */
    public final static int LOCAL_PLAY_SET_URI_RESULT = 26;
    public final static int SET_VOLUME_RESULT = 24;
    public final static int VIDEO_PLAY_RESULT = 22;
    public final static int VIDEO_STOP_RESULT = 106;
    public final static int VIDEO_PAUSE_RESULT = 21;
    public final static int VIDEO_SEEK_RESULT = 23;

    /**
     * Seek-buffering notifications for the UI; SEEKBAR_MAX is also the divisor that turns a seek
     * value into a player position.
     */
    public final static int SEEK_BUFFERRING_START = 300;
    public final static int SEEK_BUFFERRING_END = 302;
    public final static int SEEK_BUFFERRING_LOAD = 301;
    public final static int SEEKBAR_MAX = 100;
    public final static int IMAGE_PLAY = 103;
    public final static int IMAGE_PLAY_RESULT = 104;

    private static final String TAG = "PlayControlThread";

    /**
     * Set from command results and from listener callbacks; onUpdateProgress forwards positions
     * only while it is true.
     */
    private boolean bPlaying = false;

    private ICameraPlayer mPlayer;
    private Handler mUIHandler;
    /**
     * Guards mPlayer for commands, getters and stopPlayer.
     */
    private final Object mPlayLock = new Object();
    /**
     * Volatile so that a stopPlayer call from another thread is seen by handleMessage at once.
     */
    private volatile boolean mBquit = false;
    private Context mContext;
    private SurfaceHolder videoSurfaceHolder;

    public PlayControlThread(String name, Handler uiHandler) {
        this(name, uiHandler, null);
    }

    public PlayControlThread(String name, Handler uiHandler, Context context) {
        super(name);
        mUIHandler = uiHandler;
        mContext = context;
    }

    /**
     * mBquit is raised and the UI queue is cleared before the lock is taken. A command already
     * running therefore finishes but sends no result, and later commands return early.
     */
    public void stopPlayer() {
        mBquit = true;
        mUIHandler.removeCallbacksAndMessages(null);
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.unRegisterListener(this);
                mPlayer.release();
                mPlayer = null;
            }
        }
    }


    /**
     * Only stores the surface for the next VIDEO_PULL and re-enables command handling; it creates
     * no player.
     */
    public void startPlayer(SurfaceHolder videoSurfaceHolder) {
        this.videoSurfaceHolder = videoSurfaceHolder;
        mBquit = false;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public boolean quit() {
        // Unregisters before the looper stops; unRegisterDeviceListener has an empty body here.
        unRegisterDeviceListener();
        return super.quit();
    }

    public void unRegisterDeviceListener() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The result defaults to UNSUPPORT_OPERATE with a failed flag, so any branch that finds no
        // player reports that.
        Message result = mUIHandler.obtainMessage();
        result.what = UNSUPPORT_OPERATE;
        boolean operationResult = false;
        synchronized (mPlayLock) {
            // After stopPlayer nothing is done and no result is sent; returning true marks the
            // message as handled.
            if (mBquit) {
                return true;
            }
            switch (msg.what) {
                case VIDEO_PULL:
                    // Any existing player is unregistered, stopped and released before a new one
                    // is made, so only one player is live at a time.
                    if (mPlayer != null) {
                        mPlayer.unRegisterListener(this);
                        mPlayer.stop();
                        mPlayer.release(); // release player
                    }

                    mPlayer = new CameraPlayerImpl(mContext, videoSurfaceHolder);
                    mPlayer.registerListener(this);
                    LogAgent.d(TAG, "REMOTE DataSource = " + msg.obj);

                    String videoUrl = msg.obj.toString();
                    // For http URLs the path is rewritten by device type. DRIVING_RECORD goes
                    // through Utility.getSmallFilePath, and any other device has ".MP4" replaced
                    // with ".LRV", so ".../CLIP.MP4" becomes ".../CLIP.LRV". The match is
                    // case-sensitive, so ".mp4" is left as is, and other URLs are used unchanged.
                    if (videoUrl.startsWith("http://")) {
                        DeviceType device = DeviceType.getCurrentDevice();
                        switch (device) {
                            case DRIVING_RECORD:
                                videoUrl = Utility.getSmallFilePath(videoUrl);
                                break;
                            case SPORT_CAMERA:
                            default:
                                videoUrl = videoUrl.replace(".MP4", ".LRV");
                                break;
                        }
                    }
                    // &= does not short-circuit, so prepare and play still run after a failed
                    // setDataSource; the result is true only if all three steps returned true.
                    operationResult = (mPlayer.setDataSource(videoUrl, ICameraPlayer.HiDVMediaType.VIDEO));
                    operationResult &= mPlayer.prepare();
                    operationResult &= mPlayer.play();
                    result.what = LOCAL_PLAY_SET_URI_RESULT;
                    bPlaying = operationResult;
                    break;

                case VIDEO_PLAY:
                    if (mPlayer != null) {
                        operationResult = mPlayer.play();
                        bPlaying = operationResult;
                        result.what = VIDEO_PLAY_RESULT;
                    }
                    break;

                case VIDEO_STOP:
                    if (mPlayer != null) {
                        mPlayer.unRegisterListener(this);
                        operationResult = mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                        // A successful stop leaves bPlaying false, and a failed one marks it as
                        // still playing; the player is released and dropped either way.
                        bPlaying = !operationResult;
                        result.what = VIDEO_STOP_RESULT;
                    }
                    break;

                case VIDEO_PAUSE:
                    if (mPlayer != null) {
                        operationResult = mPlayer.pause();
                        bPlaying = !operationResult;
                        result.what = VIDEO_PAUSE_RESULT;
                    }
                    break;

                case VIDEO_SEEK:
                    if (mPlayer != null) {
                        // CameraPlayerImpl always reports REMOTE_FILE_PLAYER, so the factor is
                        // 1000. An obj of 250 becomes 250000, and 250000 / 100 = 2500 is passed to
                        // seek. Integer division truncates, and an obj above 2147483 overflows the
                        // multiplication.
                        int multifactor = (mPlayer.getType() == ICameraPlayer.HiDVPlayerType.REMOTE_FILE_PLAYER) ? 1000 : 1;
                        int position = (int) msg.obj * multifactor;
                        operationResult = mPlayer.seek(position / SEEKBAR_MAX);
                        result.what = VIDEO_SEEK_RESULT;
                    }
                    break;
                case SET_VOLUME:
                    if (mPlayer != null) {
                        operationResult = mPlayer.setVolume((int) msg.obj);
                    }
                    // Unlike the other commands, SET_VOLUME_RESULT is reported even when no player
                    // exists, with a failed flag.
                    result.what = SET_VOLUME_RESULT;
                    break;
                case IMAGE_PLAY:
                    if (mPlayer != null) {
                        // IMAGE_PLAY only calls play on the current player and, unlike VIDEO_PLAY,
                        // leaves bPlaying untouched.
                        operationResult = mPlayer.play();
                        result.what = IMAGE_PLAY_RESULT;
                    }
                    break;
                default:
                    result.what = UNSUPPORT_OPERATE;
                    break;
            }

            LogAgent.d(TAG, "operate = " + msg.what + (operationResult ? " success" : " failed"));
            result.arg1 = operationResult ? CONTROL_SUCCESS : CONTROL_FAIL;
            // send result
            if (!mBquit) {
                mUIHandler.sendMessage(result);
            }
        }
        return true;
    }

    /**
     * Each getter reads under the lock and returns 0 when no player exists, for example before
     * VIDEO_PULL or after VIDEO_STOP.
     */
    public int getVideoHeight() {
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                return mPlayer.getVideoHeight();
            }
        }
        return 0;
    }

    public int getVideoWidth() {
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                return mPlayer.getVideoWidth();
            }
        }
        return 0;
    }

    public int getDuration() {
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                return mPlayer.getDuration();
            }
        }
        return 0;
    }

    public int getCurrentPosition() {
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                return mPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    /**
     * Detaches the callbacks while keeping the player alive.
     */
    public void unRegisterPlayListener() {
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                mPlayer.unRegisterListener(this);
            }
        }
    }


    @Override
    public void onTransportStateChange(ICameraPlayer.HiDVPlayerStatus currentStatus) {
        LogAgent.d(TAG, "currentStatus = " + currentStatus.toString());
        // Maps the player's transport status to bPlaying and a matching empty UI message; PREPARED
        // and any other status are ignored.
        switch (currentStatus) {
            case STOPED:
                    bPlaying = false;
                    mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_STOPPED);
                    LogAgent.d(TAG, "onTransportStateChange Stoped");
                break;
            case PLAYING:
                bPlaying = true;
                mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_PLAYING);
                LogAgent.d(TAG, "onTransportStateChange Playing");
                break;
            case PAUSED:
                bPlaying = false;
                mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_PAUSED);
                LogAgent.d(TAG, "onTransportStateChange Paused");
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(String errorMessage) {
        // An error stops progress updates and carries the message text in obj under PLAY_ERROR.
        bPlaying = false;
        Message msg = mUIHandler.obtainMessage();
        msg.what = PLAY_ERROR;
        msg.obj = errorMessage;
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void onUpdateProgress(int currentPosition, int currentDuration) {
        // Positions are dropped while not playing, for example during seek buffering or after a
        // pause.
        if (bPlaying) {
            Message msg = mUIHandler.obtainMessage();
            msg.what = UPDATE_POSITION;
            msg.arg1 = currentPosition;
            msg.arg2 = currentDuration;
            mUIHandler.sendMessage(msg);
        }
    }

    @Override
    public void onUpdateVolume(int volume) {
        Message msg = mUIHandler.obtainMessage();
        msg.what = UPDATE_VOLUME;
        msg.arg1 = volume;
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void onSeekBufferringState(ICameraPlayer.HiDVPlayerSeekStatus currentStatus, int bufferingPercent) {
        Message msg = mUIHandler.obtainMessage();
        // Seek start pauses progress updates and seek end resumes them, and the mid state passes
        // the load percent in arg1. Any other status still sends a message, with what left at 0.
        switch (currentStatus) {

            case SEEK_START:
                bPlaying = false;
                msg.what = SEEK_BUFFERRING_START;
                break;
            case SEEK_MID:
                msg.what = SEEK_BUFFERRING_LOAD;
                msg.arg1 = bufferingPercent;
                break;
            case SEEK_END:
                bPlaying = true;
                msg.what = SEEK_BUFFERRING_END;
                break;
            default:
                break;

        }
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void onMediaChanged(String strDesp) {
    }

    @Override
    public void onBufferring(int bufferringPercentage) {
    }
}
