/*
 * Wraps a HiCamPlayer to play a remote video file on a surface, exposes it through the
 * ICameraPlayer interface, and relays HiCamPlayer state, finish, error and seek-buffering
 * callbacks to one registered HiDVPlayerListener. Callers drive it in the order setDataSource,
 * prepare, play, then pause, seek or stop, and finally release. Each control method returns false
 * when no player exists, and each getter returns 0; play, pause, stop, prepare and setDataSource
 * log library exceptions and return false. Volume changes go to the system music stream rather
 * than to the player.
 */
package com.selnelor.cameralib.player;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceHolder;

import com.selnelor.camplayer.HiCamPlayer;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.IOException;

/**
 * 拉流播放控件
 *
 */
public class CameraPlayerImpl implements ICameraPlayer, HiCamPlayer.HiCamPlayerStateListener, HiCamPlayer.onSeekBufferingStateListener {
    private String TAG = "CameraPlayerImpl";
    private HiCamPlayer player;
    /**
     * Single listener slot: registering replaces any earlier listener, and every callback below
     * does nothing while it is null.
     */
    private HiDVPlayerListener mPlayerListeners;


    /**
     * Used only by setVolume; it holds the system audio service, not a player-specific control.
     */
    private AudioManager audioManager;

    public CameraPlayerImpl(Context context, SurfaceHolder videoSurface) {


        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The player is created and bound to the surface before the listeners are attached; if
        // setDisplay throws, the constructor returns early and no listeners are set on the player.
        try {
            player = new HiCamPlayer();
            player.setDisplay(videoSurface);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        player.setHiCamPlayerListener(this);
        player.setOnSeekBufferingStateListener(this);

    }

    @Override
    public void registerListener(HiDVPlayerListener listener) {
        // Locks on this instance so that register and unregister do not interleave.
        synchronized (this) {
            mPlayerListeners = listener;
        }
    }

    @Override
    public void unRegisterListener(HiDVPlayerListener listener) {
        synchronized (this) {
            // Clears the slot only if the given listener is the registered one, so a stale
            // listener cannot remove a newer one; the argument must be non-null because equals is
            // called on it.
            if (listener.equals(mPlayerListeners)) {
                mPlayerListeners = null;
            }
        }
    }

    @Override
    public boolean setDataSource(String url, HiDVMediaType type) {
        if (player == null) {
            return false;
        }
        // Only VIDEO sources are accepted; any other media type returns false without touching the
        // player.
        if (type == HiDVMediaType.VIDEO) {
            try {
                player.setDataSource(url);
                // Track selection sits in the same try as setDataSource, so a failure in either
                // step is logged and reported as false.
                player.selectIndex(player.getMiniTrackInfo(player));
                return true;
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                e.printStackTrace();
                LogAgent.e(TAG, "reason=" + e.getMessage());
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean prepare() {
        if (player == null) {
            return false;
        }
        try {
            player.prepare();
            return true;
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            LogAgent.e(TAG, "reason=" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean play() {
        if (player == null) {
            return false;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            LogAgent.e(TAG, "reason=" + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (player == null) {
            return false;
        }
        try {
            player.pause();
        } catch (Exception e) {
            e.printStackTrace();
            LogAgent.e(TAG, "reason=" + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean stop() {
        if (player == null) {
            return false;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
            LogAgent.e(TAG, "reason=" + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean seek(int position) {
        if (player == null) {
            return false;
        }
        // There is no exception handling here: true is returned whenever a player exists, and the
        // position is passed to seekTo unchanged.
        player.seekTo(position);
        return true;
    }

    @Override
    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (player == null) {
            return 0;
        }
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        if (player == null) {
            return 0;
        }
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        if (player == null) {
            return 0;
        }
        return player.getVideoHeight();
    }

    @Override
    public void release() {
        if (player == null) {
            return;
        }
        // Exceptions from release are logged and swallowed, so callers never see a failure; the
        // player field itself is not cleared here.
        try {
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
            LogAgent.e(TAG, "reason = " + e.getMessage());
        }
    }

    @Override
    public boolean setVolume(int volume) {
        if (this.audioManager == null) {
            return false;
        }
        // Sets the absolute STREAM_MUSIC volume with no flags, so no system volume UI is shown;
        // the value is passed through as-is.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return true;
    }

    @Override
    public HiDVPlayerType getType() {
        // Fixed type; PlayControlThread uses it to scale seek positions by 1000.
        return HiDVPlayerType.REMOTE_FILE_PLAYER;
    }

    @Override
    public void onError(HiCamPlayer hiCamPlayer, String errorMessage, int extra) {
        if (mPlayerListeners != null) {
            LogAgent.d(TAG, "onError = " + errorMessage);
            mPlayerListeners.onError(errorMessage);
        }
    }

    @Override
    public void onASRChange(HiCamPlayer hiCamPlayer) {

    }

    /**
     * The end of playback is reported as the STOPED transport status.
     */
    @Override
    public void onFinish(HiCamPlayer hiCamPlayer) {
        if (mPlayerListeners != null) {
            mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.STOPED);
        }
    }

    @Override
    public void onStateChange(HiCamPlayer hiCamPlayer, HiCamPlayer.HiCamPlayerState hiCamPlayerState) {
        // Only the prepared, play and pause library states are forwarded; every other state is
        // dropped.
        switch (hiCamPlayerState) {
            case HICAMPLAYER_STATE_PREPARED:
                if (mPlayerListeners != null) {
                    mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PREPARED);
                }
                break;
            case HICAMPLAYER_STATE_PLAY:
                if (mPlayerListeners != null) {
                    mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PLAYING);
                }
                break;
            case HICAMPLAYER_STATE_PAUSE:
                if (mPlayerListeners != null) {
                    mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PAUSED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBufferingUpdate(HiCamPlayer hiCamPlayer, int percent) {

    }

    @Override
    public void onSeekBufferingStart(HiCamPlayer hiCamPlayer) {
        // Start and end of seek buffering carry -1 as the percent; only the loading callback
        // reports real progress.
        if(mPlayerListeners != null){
            mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_START,-1);
        }
    }

    @Override
    public void onSeekBufferingEnd(HiCamPlayer hiCamPlayer) {
        if(mPlayerListeners != null){
            mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_END,-1);
        }
    }

    @Override
    public void onSeekBufferingLoadingPercent(HiCamPlayer hiCamPlayer, int percent) {
        if(mPlayerListeners != null){
            LogAgent.d(TAG,"bufferingpercent = " + percent);
            mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_MID,percent);
        }
    }

    @Override
    public HiDVPlayerStatus getStatus() {
        return null;
    }
}
