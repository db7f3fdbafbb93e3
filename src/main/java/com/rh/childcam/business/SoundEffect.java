package com.rh.childcam.business;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.selnelor.dashcam.R;

/**
 * Short sound effects of the camera screen (shutter, record start), loaded once into a SoundPool
 * and played by their raw resource id.
 */
public class SoundEffect {
    private static SoundEffect instance;

    public static SoundEffect getInstance() {
        if (instance == null) {
            instance = new SoundEffect();
        }
        return instance;
    }

    private SoundPool soundPool;
    /**
     * Raw resource id to SoundPool sound id.
     */
    private final SparseIntArray sounds = new SparseIntArray();

    public void initRing(Context context) {
        if (soundPool != null) {
            return;
        }
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        for (int raw : new int[]{R.raw.shutter, R.raw.s_start}) {
            sounds.put(raw, soundPool.load(context.getApplicationContext(), raw, 1));
        }
    }

    /**
     * Plays a sound loaded by initRing; any other id, or a call before initRing, plays nothing.
     */
    public void playSound(int rawId) {
        int soundId = sounds.get(rawId);
        if (soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
