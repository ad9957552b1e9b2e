/*
 * Plays the game's one-shot effects and looping background sounds through one SoundPool of eight
 * streams. The constructor queues every asset under "sound/" for loading. onLoadComplete marks an
 * item ready once SoundPool reports it loaded; until then, play requests only log an error. update
 * is then called with two bit masks: each set bit of the first plays a one-shot sound, and each
 * bit of the second starts or stops a loop.
 */
package com.am.ddplay;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Random;

/* package */ class AudioContext implements SoundPool.OnLoadCompleteListener
{
    /**
     * Bits for update's nBackgroundSound. They reuse the low bits of the one-time set below, which
     * is fine because the two masks arrive as separate arguments.
     */
    private static final int SOUND_BACKGROUND_COVER   = 1 << 0;
    private static final int SOUND_BACKGROUND_AMOEBA  = 1 << 1;
    private static final int SOUND_BACKGROUND_MAGICWALL = 1 << 2;

    /**
     * Bits for update's nOneTimeSound; several can be set at once, and each plays its own sound.
     */
    private static final int SOUND_DIAMOND            = 1 << 0;
    private static final int SOUND_BOULDER            = 1 << 1;
    private static final int SOUND_WALK_EARTH         = 1 << 2;
    private static final int SOUND_WALK_EMPTY         = 1 << 3;
    private static final int SOUND_EXPLOSION          = 1 << 4;
    private static final int SOUND_ROCKFORD_BIRTH     = 1 << 5;
    private static final int SOUND_EXIT_ACTIVATED     = 1 << 6;
    private static final int SOUND_DIAMOND_COLLECT    = 1 << 7;

    /**
     * Finds the item whose load id SoundPool reports. Status 0 means success and makes the item
     * playable. Any other status logs the error and resets the id to -1, so the item stays
     * unplayable. An id that matches no item, or more than one, is logged.
     */
    @Override //implements SoundPool.OnLoadCompleteListener
    public void onLoadComplete(SoundPool pSoundPool, int nLoadID, int nResult)
    {
        boolean bFileFound = false;
        for (AudioItem pOneAudioItem : m_aAudioItem)
        {
            if (pOneAudioItem != null)
            {
                if (pOneAudioItem.m_nLoadID == nLoadID)
                {
                    Assert.Check(!bFileFound); //only one fit
                    pOneAudioItem.m_bIsReady = (nResult == 0);
                    if (pOneAudioItem.m_bIsReady)
                    {
                        Assert.Check(pOneAudioItem.m_nLoadID > 0);
                    } else
                    {
                        Diagnostic.e("Can't load sound file: " + pOneAudioItem.m_sFilePath);
                        pOneAudioItem.m_nLoadID = -1;
                    }
                    bFileFound = true;
                }
            } else
            {
                Assert.False();
            }
        }
        if (!bFileFound)
        {
            Diagnostic.e("Unknown sound file: nLoadID = " + nLoadID);
        }
    }

    /* package */ void update(int nOneTimeSound, int nBackgroundSound)
    {
        //проигрывание однократных звуков
        if ((nOneTimeSound & SOUND_BOULDER) != 0)
        {
            // One-shot sounds are started in this fixed order. For example, a mask of 0x81 plays
            // the diamond-collect sound and then one random diamond sound.
            m_oAudioItemBoulder.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_WALK_EARTH) != 0)
        {
            m_oAudioItemWalkEarth.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_WALK_EMPTY) != 0)
        {
            m_oAudioItemWalkEmpty.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_EXPLOSION) != 0)
        {
            m_oAudioItemExplosion.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_ROCKFORD_BIRTH) != 0)
        {
            m_oAudioItemRockfordBirth.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_EXIT_ACTIVATED) != 0)
        {
            m_oAudioItemExitActivated.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_DIAMOND_COLLECT) != 0)
        {
            m_oAudioItemDiamondCollect.PlayAsFx();
        }
        if ((nOneTimeSound & SOUND_DIAMOND) != 0)
        {
            // The & 7 keeps the low three bits, so 203 becomes 3 and the index always falls in
            // 0..7, matching the eight diamond items.
            int nSoundNo = m_oRandom.nextInt(256) & 7; //from 0 to 7
            m_aAudioItemDiamond[nSoundNo].PlayAsFx();
        }

        //проигрывание фоновых звуков
        m_oAudioItemCover.PlayAsBg((nBackgroundSound & SOUND_BACKGROUND_COVER) != 0);
        // Each background item is told its wanted state on every call. PlayAsBg starts a loop only
        // when it is off and stops it only when it is on, so repeating the same mask every frame
        // changes nothing.
        m_oAudioItemAmoeba.PlayAsBg((nBackgroundSound & SOUND_BACKGROUND_AMOEBA) != 0);
        m_oAudioItemMgWall.PlayAsBg((nBackgroundSound & SOUND_BACKGROUND_MAGICWALL) != 0);
    }

    /* package */ ArrayList<AudioItem> m_aAudioItem = new ArrayList<>(32);
    /**
     * Used by AudioItem.Init to reach the assets; it is set before any Init call, since Init loads
     * nothing while it is null.
     */
    private Context m_oContext;
    private SoundPool m_oSoundPool;
    /**
     * Picks which of the eight diamond sounds plays.
     */
    private Random m_oRandom = new Random();

    private AudioContext.AudioItem m_oAudioItemCover       = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemAmoeba      = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemMgWall      = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemBoulder     = new AudioItem();
    /**
     * update picks one of these at random each time the diamond bit is set.
     */
    private AudioContext.AudioItem[] //size of array = how many items we has into sound/diamond-...ogg files
        m_aAudioItemDiamond        = {
            new AudioItem(), new AudioItem(), new AudioItem(), new AudioItem(),
            new AudioItem(), new AudioItem(), new AudioItem(), new AudioItem()
        };
    private AudioContext.AudioItem m_oAudioItemDiamondCollect = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemWalkEarth   = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemWalkEmpty   = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemExplosion   = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemRockfordBirth = new AudioItem();
    private AudioContext.AudioItem m_oAudioItemExitActivated = new AudioItem();

    /* package */ AudioContext(Context oContext)
    {
        m_oContext = oContext;

        // At most 8 streams play together. When more are asked for, SoundPool drops by priority:
        // loops get 9 and one-shots 7 down to 1, so cheap effects such as diamond sounds give way
        // first.
        m_oSoundPool = new SoundPool(
            8,                  //max streams = max sounds to play in one time
            AudioManager.STREAM_MUSIC, 0);
        // Set before the loads below, so each completed load reports to onLoadComplete.
        m_oSoundPool.setOnLoadCompleteListener(this);

        //background sounds (looped)
        m_oAudioItemCover .InitAsLoop("gd.cover.ogg",   9, 0.06f);
        m_oAudioItemAmoeba.InitAsLoop("gd.amoeba.ogg",  9, 0.450f);
        m_oAudioItemMgWall.InitAsLoop("gd.mgwall.ogg",  9, 0.036f);

        //one-time sounds
        m_oAudioItemRockfordBirth.Init("zz.birth.50ms.wav", 7, 0.2f);
        m_oAudioItemExitActivated.Init("gd.exit-activated.ogg",   7, 0.4f);
        m_oAudioItemDiamondCollect.Init("gd.diamond-collect.ogg", 7, 0.99f);
        m_oAudioItemExplosion.Init("gd.explosion.ogg",  7, 0.15f);
        m_oAudioItemBoulder.Init("gd.boulder.ogg",          5, 0.24f);
        m_oAudioItemWalkEarth.Init("gd.walk-earth.ogg",     3, 0.25f);
        m_oAudioItemWalkEmpty.Init("zz.walk-space.50ms.wav",3, 0.25f);
        m_aAudioItemDiamond[0].Init("gd.diamond-1.ogg", 1, 0.09f);
        m_aAudioItemDiamond[1].Init("gd.diamond-2.ogg", 1, 0.09f);
        m_aAudioItemDiamond[2].Init("gd.diamond-3.ogg", 1, 0.09f);
        m_aAudioItemDiamond[3].Init("gd.diamond-4.ogg", 1, 0.09f);
        m_aAudioItemDiamond[4].Init("gd.diamond-5.ogg", 1, 0.09f);
        m_aAudioItemDiamond[5].Init("gd.diamond-6.ogg", 1, 0.09f);
        m_aAudioItemDiamond[6].Init("gd.diamond-7.ogg", 1, 0.09f);
        m_aAudioItemDiamond[7].Init("gd.diamond-8.ogg", 1, 0.09f);
    }

    /**
     * One sound. It holds its asset name, its SoundPool load id, the stream id of a running loop,
     * its priority, its own volume, and whether loading has finished.
     */
    private class AudioItem
    {
        private String m_sFilePath = "";
        /**
         * Stays -1 until SoundPool accepts the file, and goes back to -1 if loading fails.
         */
        private int m_nLoadID = -1;
        /**
         * A positive value means a background loop is playing on that stream.
         */
        private int m_nPlayID = -1;
        private int m_nPriority = 1;
        private float m_dVolume = 1.000f;
        /**
         * Set only by onLoadComplete; play calls log and do nothing while it is false.
         */
        private boolean m_bIsReady = false;

        /* package */ void Init(String sFileName, int nPriority, float dVolume)
        {
            m_dVolume = dVolume;
            m_nPriority = nPriority;
            m_sFilePath = sFileName;
            if (m_oContext != null)
            {
                String sFile = "sound/" + sFileName;

                //load sound in common loading queque
                try
                {
                    // Added before the file is opened, so an item whose asset cannot be opened
                    // stays in the list with load id -1 and never becomes ready.
                    m_aAudioItem.add(this);
                    //get info about insalled asset (sound file)
                    AssetFileDescriptor pFile = m_oContext.getResources().getAssets().openFd(sFile);
                    if (pFile != null)
                    {
                        //add into sound queue to play it after loading is succesfully completed
                        int nSoundID = m_oSoundPool.load(pFile, 1);
                        pFile.close();
                        Assert.Check(nSoundID > 0);
                        m_nLoadID = nSoundID;
                    } else
                    {
                        Assert.False();
                    }
                } catch (Exception pError)
                {
                    // A missing asset makes openFd throw; it is only logged, and the item stays
                    // unready.
                    Diagnostic.e("Can't open sound file: " + sFile);
                }
            } else
            {
                Assert.False();
            }
        }

        /* package */ void InitAsLoop(String sFileName, int nPriority, float dVolume)
        {
            // Loading is the same as for a one-shot; looping is chosen at play time, when PlayAsBg
            // passes loop -1.
            Init(sFileName, nPriority, dVolume);
        }

        /* package */ void PlayAsBg(boolean bPlay)
        {
            // m_nPlayID stays positive only for loops, because PlayAsFx clears it after each play.
            boolean bIsRunning = (m_nPlayID > 0);
            if (bPlay && !bIsRunning)
            {
                if (m_bIsReady)
                {
                    // For example, amoeba at 0.45 with a master volume of 0.5 plays at 0.225 on
                    // both channels.
                    float dVolume = Settings.getMasterVolume() * m_dVolume;
                    m_nPlayID = m_oSoundPool.play(m_nLoadID,
                        dVolume, dVolume,   //float leftVolume, float rightVolume
                        m_nPriority,        //int priority
                        -1,                 //int loop - forever
                        1.000f);            //float rate - 100%
                    Assert.Check(m_nPlayID > 0);
                } else
                {
                    Diagnostic.e("File is not ready for playback yet: " + m_sFilePath);
                }
            } else if (!bPlay && bIsRunning)
            {
                // Clearing the stream id lets a later true start the loop again.
                m_oSoundPool.stop(m_nPlayID);
                m_nPlayID = -1;
            }
        }

        /* package */ void PlayAsFx()
        {
            if (m_bIsReady)
            {
                float dVolume = Settings.getMasterVolume() * m_dVolume;
                // Plays once (loop 0). The stream id is not kept, so the effect cannot be stopped
                // here and ends by itself.
                m_nPlayID = m_oSoundPool.play(m_nLoadID,
                    dVolume, dVolume,   //float leftVolume, float rightVolume
                    m_nPriority,               //int priority
                    0,                  //int loop - none repeat
                    1.000f);            //float rate - 100%
                Assert.Check(m_nPlayID > 0);
                m_nPlayID = -1;
            } else
            {
                Diagnostic.e("File is not ready for playback yet: " + m_sFilePath);
            }
        }
    }
}
