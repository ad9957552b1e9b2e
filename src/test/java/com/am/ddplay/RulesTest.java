/*
 * Checks the game's rules on small caves of the rules file, ticking PlayContext.Game one update at
 * a time. start() sets up MainActivity, but the test never runs the looper, so its timer never
 * ticks. Each update comes only from tick(), with the control bits given. play() starts a cave and
 * ticks without input until Rockford is in the frame. at() reads one cell, settings() sets
 * PlayContext's three switches and applies them, and mask() reads a native sound mask.
 */
package com.am.ddplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's rules, on the small caves of the test's own file (src/test/assets/BDCFF/Test/Rules.bd),
 * ticked through PlayContext.Game as the main screen's timer ticks it.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends GameTestSupport
{
    /**
     * Control bits, combined with |; they are the same values the joystick pair gives in PlayTest.
     */
    static final int L = 1, R = 2, U = 4, D = 8, ACTION = 16;
    /**
     * Sprite ids as drawGameJNI gives them. The high byte is the page, so GRABBING, being on page
     * 2, is also found by rockford().
     */
    static final int SPACE = 0x100, BOULDER = 0x106, DIAMOND = 0x107, FIREFLY = 0x108, AMOEBA = 0x10A;
    static final int MAGIC = 0x104, MAGIC_ACTIVE = 0x105, OUTBOX = 0x10C, OUTBOX_OPEN = 0x10D, GRABBING = 0x203;

    @Before
    public void loadTheRulesFile()
    {
        start(); // its timer stands while the test runs no looper
        assertTrue(PlayContext.File.loadFile(sRules));
    }

    /** Starts a cave of the rules file and ticks until Rockford is born; the frame then. */
    static int[] play(int nCaveIndex) throws Exception
    {
        // With true the cave is previewed and started; null would mean there is no such cave. Then
        // up to 40 ticks without input wait for the birth.
        assertTrue(new PlayContext.Cave(sRules, "Rules", nCaveIndex, 0).getPreviewBitmapAndPlay(true) != null);
        for (int nTick = 0; nTick < 40; nTick++)
        {
            final int[] aFrame = tick(0);
            if (rockford(aFrame) >= 0) return aFrame;
        }
        fail("Rockford is not born");
        // fail throws, so this return is never reached.
        return null;
    }

    static int[] tick(int nControl) throws Exception
    {
        game().update(nControl);
        return frame();
    }

    /**
     * Cells follow the two sizes row by row. In a frame 9 wide, x 3, y 1 is at index 2 + 9 + 3 =
     * 14.
     */
    static int at(int[] aFrame, int nX, int nY) { return aFrame[2 + nY * aFrame[0] + nX]; }

    static void settings(boolean bSafeImpact, boolean bSafeFlyTouch, boolean bPushImmediately)
    {
        final PlayContext oPlayContext = PlayContext.getInstance();
        oPlayContext.bIsSafeImpactOn = bSafeImpact;
        oPlayContext.bIsSafeFlyTouch = bSafeFlyTouch;
        oPlayContext.bPushImmediatly = bPushImmediately;
        oPlayContext.applyGameSettings(false);
    }

    static int mask(String sNative) throws Exception
    {
        // A static native method without arguments; its int comes back boxed.
        final Method oMethod = PlayContext.class.getDeclaredMethod(sNative);
        oMethod.setAccessible(true);
        return (Integer) oMethod.invoke(null);
    }

    static int count(int[] aFrame, int nId)
    {
        int nCount = 0;
        for (int nIndex = 2; nIndex < aFrame.length; nIndex++) { if (aFrame[nIndex] == nId) nCount++; }
        return nCount;
    }

    @Test
    public void missingAndBadFilesAndCavesPastTheFileAreRefused()
    {
        final int nCount = PlayContext.File.getCount();
        assertFalse(PlayContext.File.loadFile("ddplay://Test/Missing.bd"));
        assertFalse(PlayContext.File.loadFile("ddplay://Test/Bad.bd")); // rows of unequal length
        assertFalse(PlayContext.File.hasFile("ddplay://Test/Bad.bd"));
        // The failed loads add no file to the count.
        assertEquals(nCount, PlayContext.File.getCount());
        assertNull(new PlayContext.Cave(sRules, "Rules", 12, 0).getPreviewBitmap()); // the file has 9
    }

    @Test
    public void rockfordDigsStepsGrabsCollectsAndPushes() throws Exception
    {
        settings(false, false, true);
        int[] aFrame = play(2); // W P . _ d _ r _ W
        assertEquals(at(aFrame, 1, 1), aFrame[rockford(aFrame)]);

        aFrame = tick(R);
        // The first step takes him from x 1 to x 2 on row 1, so his index is 2 + width + 2. This
        // step and the next each set their own bit of the effect mask, 4 and then 8.
        assertEquals(2 + aFrame[0] + 2, rockford(aFrame));
        assertEquals(4, mask("getGameSoundFxMaskJNI") & 4);
        aFrame = tick(R);
        assertEquals(8, mask("getGameSoundFxMaskJNI") & 8);
        aFrame = tick(R | ACTION); // grabs the diamond without moving
        assertEquals(GRABBING, at(aFrame, 3, 1));
        // Rockford stays at x 3, shown as GRABBING, and the diamond at x 4 is gone and counted.
        assertEquals(SPACE, at(aFrame, 4, 1));
        assertEquals(1, game().getDiamondCount());
        assertEquals(128, mask("getGameSoundFxMaskJNI") & 128);
        aFrame = tick(U); // steel stops him
        assertEquals(2 + aFrame[0] + 3, rockford(aFrame));

        tick(R);
        tick(R);
        // Two steps take him to x 5. This step moves the boulder from x 6 to x 7 and him to x 6.
        aFrame = tick(R); // the boulder is pushed into the space beyond at once
        assertEquals(BOULDER, at(aFrame, 7, 1));
        assertEquals(2 + aFrame[0] + 6, rockford(aFrame));
        aFrame = tick(R); // and not through the wall
        assertEquals(BOULDER, at(aFrame, 7, 1));
        assertEquals(2 + aFrame[0] + 6, rockford(aFrame));
    }

    @Test
    public void withoutTheSwitchAPushTakesItsChance() throws Exception
    {
        settings(false, false, false);
        int[] aFrame = play(3); // W _ r P _ _ W
        int nTicks = 0;
        // Rockford, at x 3, pushes left against the boulder at x 2 until it reaches x 1, for at
        // most 200 ticks.
        while (at(aFrame, 1, 1) != BOULDER && nTicks < 200) { aFrame = tick(L); nTicks++; }
        assertEquals(BOULDER, at(aFrame, 1, 1));
        assertTrue("pushed at once", nTicks > 1);
    }

    @Test
    public void bouldersRollOffAndAFallingOneKillsRockfordUnlessSafeImpact() throws Exception
    {
        settings(false, false, false);
        int[] aFrame = play(4);
        assertEquals(SPACE, at(aFrame, 5, 1)); // rolled off the brick wall
        assertEquals(BOULDER, at(aFrame, 4, 3));
        tick(U);
        tick(D); // from under the boulder: it falls on him
        for (int nTick = 0; nTick < 3; nTick++) aFrame = tick(0);
        // With safe impact off, three ticks after he steps back under the boulder, he is gone from
        // the frame.
        assertEquals(-1, rockford(aFrame));

        settings(true, false, false);
        play(4);
        tick(U);
        tick(D);
        for (int nTick = 0; nTick < 3; nTick++) aFrame = tick(0);
        // With safe impact on, he is still at x 1, y 3, with the boulder above him at y 2.
        assertEquals(2 + aFrame[0] * 3 + 1, rockford(aFrame));
        assertEquals(BOULDER, at(aFrame, 1, 2));
    }

    @Test
    public void aFireflyTouchingRockfordExplodesUnlessSafeTouch() throws Exception
    {
        settings(false, false, false);
        play(5); // W P . _ q _ _ W
        int[] aFrame = tick(R);
        for (int nTick = 0; nTick < 10; nTick++) aFrame = tick(0);
        // After the step to x 2, within ten ticks Rockford and the firefly are both gone.
        assertEquals(-1, rockford(aFrame));
        assertEquals(0, count(aFrame, FIREFLY));

        settings(false, true, false);
        play(5);
        aFrame = tick(R);
        final int nFirefly = find(aFrame, FIREFLY);
        for (int nTick = 0; nTick < 10; nTick++) aFrame = tick(0);
        // With safe touch on, he stays at x 2 and the one firefly is left.
        assertEquals(2 + aFrame[0] + 2, rockford(aFrame));
        assertEquals(1, count(aFrame, FIREFLY));
        assertNotEquals(-1, nFirefly);
    }

    @Test
    public void amoebaExplodesFliesAndTurnsIntoDiamondsWhenEnclosedOrBouldersWhenTooBig() throws Exception
    {
        int[] aFrame = play(6); // W a c _ W W a q _ W a W
        for (int nX = 1; nX <= 3; nX++) assertEquals(DIAMOND, at(aFrame, nX, 1)); // butterfly
        for (int nX = 6; nX <= 8; nX++) assertEquals(SPACE, at(aFrame, nX, 1));   // firefly
        assertEquals(DIAMOND, at(aFrame, 10, 1)); // enclosed

        aFrame = play(7);
        for (int nTick = 0; nTick < 400 && find(aFrame, AMOEBA) >= 0; nTick++) aFrame = tick(0);
        assertEquals(-1, find(aFrame, AMOEBA));
        // Ticks up to 400 times until no amoeba is left. At least 200 boulders then show where it
        // turned.
        assertTrue(count(aFrame, BOULDER) >= 200);
    }

    @Test
    public void aMagicWallTurnsFallingBouldersIntoDiamondsForItsTime() throws Exception
    {
        int[] aFrame = play(8);
        assertEquals(MAGIC_ACTIVE, at(aFrame, 2, 3));
        assertEquals(DIAMOND, at(aFrame, 2, 4));
        assertEquals(4, mask("getGameSoundBgMaskJNI") & 4);
        for (int nTick = 0; nTick < 10; nTick++) aFrame = tick(0);
        assertEquals(MAGIC, at(aFrame, 2, 3));
        // After ten ticks the wall is back to MAGIC and background bit 4 is clear.
        assertEquals(0, mask("getGameSoundBgMaskJNI") & 4);
    }

    @Test
    public void theExitOpensAtTheDiamondLimitAndEnteringItWins() throws Exception
    {
        int[] aFrame = play(0); // W P d X W
        assertEquals(OUTBOX, at(aFrame, 3, 1));
        aFrame = tick(R);
        assertEquals(OUTBOX_OPEN, at(aFrame, 3, 1));
        // Taking the diamond opens the exit and sets effect bit 64. The next step in wins with
        // mode 3, and ten ticks later the mode is 4.
        assertEquals(64, mask("getGameSoundFxMaskJNI") & 64);
        tick(R);
        assertTrue(game().isSuccess());
        assertEquals(3, game().getGameMode());
        for (int nTick = 0; nTick < 10; nTick++) tick(0);
        assertEquals(4, game().getGameMode());
    }

    @Test
    public void theTimeRunsOutAndOnlyThenAReplayEndsTheCave() throws Exception
    {
        play(1); // one second
        // While Rockford is alive, the replay changes nothing and the mode stays 2.
        game().tryReplay();
        assertEquals(2, game().getGameMode());
        int[] aFrame = frame();
        for (int nTick = 0; nTick < 10 && rockford(aFrame) >= 0; nTick++) aFrame = tick(0);
        assertEquals(-1, rockford(aFrame));
        assertEquals(2, game().getGameMode());
        // Only once his time has run out and he is gone does the replay end the cave, with mode 3
        // and no success.
        game().tryReplay();
        assertEquals(3, game().getGameMode());
        assertFalse(game().isSuccess());
    }
}
