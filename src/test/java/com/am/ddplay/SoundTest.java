package com.am.ddplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The sounds in assets/sound play from the game's sound masks and all stop with the timer. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends GameTestSupport
{
    private static String sound(String sName) throws Exception
    {
        return ShadowSoundPoolFromAssets.key(RuntimeEnvironment.getApplication().getAssets().openFd("sound/" + sName));
    }

    @Test
    public void theGameMasksPlayTheLoadedSoundsAndAllStopWithTheTimer() throws Exception
    {
        final ActivityController<MainActivity> oController = startController();
        final Object oAudioContext = getField(PlayContext.getInstance(), "m_oAudioContext");
        final ShadowSoundPoolFromAssets oPool = Shadow.extract(getField(oAudioContext, "m_oSoundPool"));

        idleUntilMode(1, 2000); // uncovering sounds the cover loop
        assertTrue(oPool.wasPathPlayed(sound("gd.cover.ogg")));

        oController.pause(); // the timer stops: the loop stops and nothing more plays
        assertFalse(ShadowSoundPoolFromAssets.aStopped.isEmpty());
        oPool.clearPlayed();
        idle(1000);
        assertFalse(oPool.wasPathPlayed(sound("gd.cover.ogg")));

        oController.resume();
        idleUntilMode(2, 5000);
        idle(1500); // Rockford's birth
        assertTrue(oPool.wasPathPlayed(sound("zz.birth.50ms.wav")));
    }
}
