/*
 * Loads four clips into one SoundPool at construction and plays any of them on request, once, at
 * full volume and normal rate.
 */
package com.ixvelio.isbnmanager;

import android.content.Context;
import android.media.SoundPool;

public class Sound {
    private final SoundPool mSoundPool;
    private final int mSuccess;
    private final int mLight;
    private final int mReload;
    private final int mComplete;

    public Sound(Context context, int maxStreams, int streamType, int srcQuality) {
        mSoundPool = new SoundPool(maxStreams, streamType, srcQuality);
        // load returns a sample ID at once while decoding continues in the background, so a play
        // right after construction may be silent.
        mSuccess = mSoundPool.load(context, R.raw.success, 1);
        mLight = mSoundPool.load(context, R.raw.light, 1);
        mReload = mSoundPool.load(context, R.raw.reload, 1);
        mComplete = mSoundPool.load(context, R.raw.complete, 1);
    }

    public void playSuccess() {
        play(mSuccess);
    }

    public void playLight() {
        play(mLight);
    }

    public void playReload() {
        play(mReload);
    }

    public void playComplete() {
        play(mComplete);
    }

    private void play(int soundId) {
        // The arguments are left and right volume 1.0, priority 0, loop 0 (play once) and rate
        // 1.0.
        mSoundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }
}
