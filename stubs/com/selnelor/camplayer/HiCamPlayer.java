/*
 * Stand-in for the camera's native video player (a renderer, not rebuilt here). It decodes and
 * draws nothing. It opens the source it is given: an rtsp:// URL is a live stream with no
 * duration; an http:// URL or a local file is read as far as the MP4 'moov' box, whose 'mvhd'
 * gives the duration and whose first video 'tkhd' gives the picture size. A source that cannot be
 * opened fails prepare() and is reported to the listener as an error. Playback follows the clock:
 * the position advances with elapsed time while playing, seekTo moves it, and the clip finishes
 * when the position reaches the duration. Listener calls come on the Looper of the thread that
 * made the player (the main Looper when it has none), after the call that caused them.
 */
package com.selnelor.camplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class HiCamPlayer {

    public enum HiCamPlayerState {
        HICAMPLAYER_STATE_PREPARED,
        HICAMPLAYER_STATE_PLAY,
        HICAMPLAYER_STATE_PAUSE
    }

    public interface HiCamPlayerStateListener {
        void onBufferingUpdate(HiCamPlayer player, int percent);

        void onASRChange(HiCamPlayer player);

        void onStateChange(HiCamPlayer player, HiCamPlayerState state);

        void onError(HiCamPlayer player, String message, int code);

        void onFinish(HiCamPlayer player);
    }

    /**
     * Nothing buffers in this stand-in, so it never calls this listener.
     */
    public interface onSeekBufferingStateListener {
        void onSeekBufferingStart(HiCamPlayer player);

        void onSeekBufferingEnd(HiCamPlayer player);

        void onSeekBufferingLoadingPercent(HiCamPlayer player, int percent);
    }

    private static final int ERROR_OPEN = 1;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_MOOV_SIZE = 64 * 1024 * 1024;
    private static final int BOX_MOOV = 0x6d6f6f76;
    private static final int BOX_MVHD = 0x6d766864;
    private static final int BOX_TRAK = 0x7472616b;
    private static final int BOX_TKHD = 0x746b6864;

    private final Handler mHandler;
    private volatile HiCamPlayerStateListener mListener;
    private String mSource;
    private boolean bPrepared = false;
    private boolean bPlaying = false;
    private int mDurationMs = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Position at mStartedAt, the clock time playback last started or moved.
     */
    private long mPositionMs = 0;
    private long mStartedAt = 0;

    public HiCamPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setHiCamPlayerListener(HiCamPlayerStateListener listener) {
        mListener = listener;
    }

    public void setOnSeekBufferingStateListener(onSeekBufferingStateListener listener) {
    }

    /**
     * Nothing is drawn, so the surface is not used.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public synchronized void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        mSource = path;
    }

    /**
     * The index of the smallest track; a source here has one picture track, index 0.
     */
    public int getMiniTrackInfo(HiCamPlayer player) {
        return 0;
    }

    public void selectIndex(int index) {
    }

    public void prepare() throws IOException, IllegalStateException {
        String source;
        synchronized (this) {
            if (mSource == null) {
                throw new IllegalStateException("no data source");
            }
            source = mSource;
        }
        int[] media = {0, 0, 0};
        if (!source.startsWith("rtsp://")) {
            try {
                media = readHeader(open(source));
            } catch (IOException e) {
                postError("cannot open " + source + ": " + e.getMessage());
                throw e;
            }
        }
        synchronized (this) {
            mDurationMs = media[0];
            mWidth = media[1];
            mHeight = media[2];
            mPositionMs = 0;
            bPrepared = true;
        }
        postState(HiCamPlayerState.HICAMPLAYER_STATE_PREPARED);
    }

    public synchronized void start() throws IllegalStateException {
        if (!bPrepared) {
            throw new IllegalStateException("not prepared");
        }
        if (bPlaying) {
            return;
        }
        // A clip that has finished plays again from its start.
        if (mDurationMs > 0 && mPositionMs >= mDurationMs) {
            mPositionMs = 0;
        }
        bPlaying = true;
        mStartedAt = SystemClock.uptimeMillis();
        scheduleFinish();
        postState(HiCamPlayerState.HICAMPLAYER_STATE_PLAY);
    }

    public synchronized void pause() throws IllegalStateException {
        if (!bPlaying) {
            return;
        }
        mPositionMs = position();
        bPlaying = false;
        mHandler.removeCallbacks(mFinishTask);
        postState(HiCamPlayerState.HICAMPLAYER_STATE_PAUSE);
    }

    /**
     * Stops playback; the source must be prepared again before it plays.
     */
    public synchronized void stop() throws IllegalStateException {
        mPositionMs = position();
        bPlaying = false;
        bPrepared = false;
        mHandler.removeCallbacks(mFinishTask);
    }

    /**
     * Back to a player with no source; reports still waiting are dropped.
     */
    public synchronized void reset() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
        mSource = null;
        mDurationMs = 0;
        mWidth = 0;
        mHeight = 0;
        mPositionMs = 0;
    }

    public synchronized void release() {
        reset();
        mListener = null;
    }

    /**
     * Moves to msec, kept within the clip; a live stream cannot seek.
     */
    public synchronized void seekTo(int msec) {
        if (!bPrepared || mDurationMs == 0) {
            return;
        }
        mPositionMs = Math.max(0, Math.min(msec, mDurationMs));
        mStartedAt = SystemClock.uptimeMillis();
        if (bPlaying) {
            scheduleFinish();
        }
    }

    public synchronized boolean isPlaying() {
        return bPlaying;
    }

    public synchronized int getCurrentPosition() {
        return (int) position();
    }

    public synchronized int getDuration() {
        return mDurationMs;
    }

    public synchronized int getVideoWidth() {
        return mWidth;
    }

    public synchronized int getVideoHeight() {
        return mHeight;
    }

    private long position() {
        if (!bPlaying) {
            return mPositionMs;
        }
        long position = mPositionMs + SystemClock.uptimeMillis() - mStartedAt;
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    private void scheduleFinish() {
        mHandler.removeCallbacks(mFinishTask);
        if (mDurationMs > 0) {
            mHandler.postDelayed(mFinishTask, mDurationMs - position());
        }
    }

    private final Runnable mFinishTask = new Runnable() {
        @Override
        public void run() {
            synchronized (HiCamPlayer.this) {
                if (!bPlaying) {
                    return;
                }
                if (position() < mDurationMs) {
                    scheduleFinish();
                    return;
                }
                mPositionMs = mDurationMs;
                bPlaying = false;
            }
            HiCamPlayerStateListener listener = mListener;
            if (listener != null) {
                listener.onFinish(HiCamPlayer.this);
            }
        }
    };

    private void postState(final HiCamPlayerState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HiCamPlayerStateListener listener = mListener;
                if (listener != null) {
                    listener.onStateChange(HiCamPlayer.this, state);
                }
            }
        });
    }

    private void postError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HiCamPlayerStateListener listener = mListener;
                if (listener != null) {
                    listener.onError(HiCamPlayer.this, message, ERROR_OPEN);
                }
            }
        });
    }

    private static InputStream open(String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
    }

    /**
     * Walks the top-level boxes of an MP4 (ISO BMFF) to 'moov' and returns the duration in ms and
     * the picture width and height read from it. Boxes before 'moov' are skipped, not kept.
     */
    private static int[] readHeader(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            while (true) {
                long size;
                try {
                    size = in.readInt() & 0xFFFFFFFFL;
                } catch (EOFException e) {
                    throw new IOException("no moov box");
                }
                int type = in.readInt();
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == BOX_MOOV) {
                    byte[] moov = size == 0 ? readToEnd(in) : readBody(in, size - header);
                    return parseMoov(ByteBuffer.wrap(moov));
                }
                if (size == 0) {
                    // The last box runs to the end of the file, and it was not 'moov'.
                    throw new IOException("no moov box");
                }
                if (size < header) {
                    throw new IOException("bad box size " + size);
                }
                skipFully(in, size - header);
            }
        } finally {
            in.close();
        }
    }

    private static int[] parseMoov(ByteBuffer moov) throws IOException {
        int[] media = {-1, 0, 0};
        try {
            parseBoxes(moov, 0, moov.limit(), media);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("bad moov box");
        }
        if (media[0] < 0) {
            throw new IOException("no mvhd box");
        }
        return media;
    }

    /**
     * Reads the boxes in [start, end): 'mvhd' gives media[0], the duration in ms; the first
     * 'tkhd' with a picture gives media[1] and media[2], its width and height; 'trak' is entered.
     */
    private static void parseBoxes(ByteBuffer b, int start, int end, int[] media) throws IOException {
        int pos = start;
        while (pos + 8 <= end) {
            long size = b.getInt(pos) & 0xFFFFFFFFL;
            int type = b.getInt(pos + 4);
            int header = 8;
            if (size == 1) {
                size = b.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                throw new IOException("bad box size " + size);
            }
            int body = pos + header;
            if (type == BOX_MVHD) {
                // The version byte and 3 bytes of flags open the box.
                int version = b.get(body);
                // v0: creation(4) modification(4) timescale(4) duration(4); v1: 8, 8, 4, 8.
                long timescale = b.getInt(body + (version == 1 ? 20 : 12)) & 0xFFFFFFFFL;
                long duration = version == 1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xFFFFFFFFL;
                if (timescale == 0) {
                    throw new IOException("mvhd timescale 0");
                }
                media[0] = (int) (duration * 1000 / timescale);
            } else if (type == BOX_TRAK) {
                parseBoxes(b, body, (int) (pos + size), media);
            } else if (type == BOX_TKHD && media[1] == 0) {
                int version = b.get(body);
                // Width and height (16.16 fixed point) follow the times, ids, layer, volume and
                // the 36-byte matrix: at 76 in v0 and 88 in v1.
                int offset = body + (version == 1 ? 88 : 76);
                media[1] = b.getInt(offset) >>> 16;
                media[2] = b.getInt(offset + 4) >>> 16;
            }
            pos += size;
        }
    }

    private static byte[] readBody(DataInputStream in, long length) throws IOException {
        if (length < 0 || length > MAX_MOOV_SIZE) {
            throw new IOException("bad moov size " + length);
        }
        byte[] body = new byte[(int) length];
        in.readFully(body);
        return body;
    }

    private static byte[] readToEnd(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    private static void skipFully(InputStream in, long length) throws IOException {
        while (length > 0) {
            long skipped = in.skip(length);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("no moov box");
                }
                skipped = 1;
            }
            length -= skipped;
        }
    }
}
