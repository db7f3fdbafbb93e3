/*
 * Declares the contract for a camera media player: a caller registers listeners and drives
 * playback with data-source, prepare, play, pause, seek and stop commands that each return a
 * boolean. Status changes, progress, volume, seek buffering, media changes and errors come back
 * through the listener instead.
 */
package com.selnelor.cameralib.player;

/**
 * A player of camera media, as PlayControlThread drives it. Positions and durations are in
 * milliseconds.
 */
public interface ICameraPlayer {

    /**
     * Only one media type and one player type are declared, so REMOTE_FILE_PLAYER is the only
     * value getType can return besides null.
     */
    enum HiDVMediaType {
        VIDEO
    }

    enum HiDVPlayerType {
        REMOTE_FILE_PLAYER
    }

    /**
     * The states that onTransportStateChange reports and getStatus returns.
     */
    enum HiDVPlayerStatus {
        PREPARED,
        PLAYING,
        PAUSED,
        STOPED
    }

    /**
     * Phases of a seek, passed to onSeekBufferringState together with the buffering percent.
     */
    enum HiDVPlayerSeekStatus {
        SEEK_START,
        SEEK_MID,
        SEEK_END
    }

    /**
     * What the player reports; it may call from any thread.
     */
    interface HiDVPlayerListener {
        void onTransportStateChange(HiDVPlayerStatus currentStatus);

        void onError(String errorMessage);

        void onUpdateProgress(int currentPosition, int currentDuration);

        void onUpdateVolume(int volume);

        void onSeekBufferringState(HiDVPlayerSeekStatus currentStatus, int bufferingPercent);

        void onMediaChanged(String strDesp);

        void onBufferring(int bufferringPercentage);
    }

    void registerListener(HiDVPlayerListener listener);

    void unRegisterListener(HiDVPlayerListener listener);

    boolean setDataSource(String url, HiDVMediaType type);

    boolean prepare();

    boolean play();

    boolean pause();

    boolean stop();

    boolean seek(int position);

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void release();

    boolean setVolume(int volume);

    HiDVPlayerType getType();

    HiDVPlayerStatus getStatus();
}
