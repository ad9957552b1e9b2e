package com.am.ddplay;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric's SoundPool has no decoder for sounds loaded from the assets: this shadow keeps each
 * such load under its place in the apk and reports it loaded, as a device's SoundPool does.
 */
@Implements(SoundPool.class)
public class ShadowSoundPoolFromAssets extends ShadowSoundPool
{
    static final List<Integer> aStopped = new ArrayList<>();

    @Implementation
    protected int load(AssetFileDescriptor oFile, int nPriority)
    {
        final String sKey = key(oFile);
        final int nSoundID = load(sKey, nPriority);
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(sKey, true));
        return nSoundID;
    }

    @Implementation
    protected void stop(int nStreamID) { aStopped.add(nStreamID); }

    static String key(AssetFileDescriptor oFile) { return "apk@" + oFile.getStartOffset(); }
}
