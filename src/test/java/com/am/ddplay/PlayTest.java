/*
 * Drives MainActivity on Robolectric. idle() advances the main looper's clock and runs whatever
 * falls due, so the main timer ticks the game only as far as each test lets it. Touches are
 * dispatched as MotionEvents to the touch view, at places worked out from the joystick images.
 * Results are read from the game's mode, the title and the frame, in which Rockford is any sprite
 * on page 2. Caves of the rules file are loaded and played directly through MainActivity.play.
 * unlockAllCaves holds a purchase in StandInStore first, so that the caves after the first one are
 * not locked.
 */
package com.am.ddplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play by the timer, the joysticks, the double tap, and the menu's Restart and pause. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameTestSupport
{
    /** A touch on the first joystick, nDX and nDY from its centre. */
    static void touchJoystick(MainActivity oActivity, int nAction, int nDX, int nDY)
    {
        // The event goes to the touch view, not to the joystick image, so the touch view maps the
        // position to a joystick. Down time and event time are both now.
        final Rect oRect = joystickRect(oActivity, R.id.main_imageViewJoystick1);
        final long nNow = SystemClock.uptimeMillis();
        oActivity.findViewById(R.id.main_touchView).dispatchTouchEvent(MotionEvent.obtain(nNow, nNow, nAction, oRect.centerX() + nDX, oRect.centerY() + nDY, 0));
    }

    /** A joystick's place in the touch view. */
    static Rect joystickRect(MainActivity oActivity, int nJoystickViewId)
    {
        final ViewGroup oTouchView = oActivity.findViewById(R.id.main_touchView);
        final ImageView oJoystick = oActivity.findViewById(nJoystickViewId);
        final Rect oRect = new Rect();
        oJoystick.getDrawingRect(oRect);
        // getDrawingRect is in the joystick's own coordinates, and this shifts it into the touch
        // view's. The joystick must lie inside the touch view, or the call throws
        // IllegalArgumentException.
        oTouchView.offsetDescendantRectToMyCoords(oJoystick, oRect);
        return oRect;
    }

    /** A touch event of fingers 0, 1, ... at the x, y pairs given. */
    static MotionEvent fingers(int nAction, float... aXY)
    {
        // An odd last value is dropped: five floats make two fingers.
        final int nCount = aXY.length / 2;
        final MotionEvent.PointerProperties[] aProperties = new MotionEvent.PointerProperties[nCount];
        final MotionEvent.PointerCoords[] aCoords = new MotionEvent.PointerCoords[nCount];
        for (int nIndex = 0; nIndex < nCount; nIndex++)
        {
            aProperties[nIndex] = new MotionEvent.PointerProperties();
            // The pointer id equals the index, so finger 1 keeps id 1 in every event built here,
            // and the touch view can follow it from down to move.
            aProperties[nIndex].id = nIndex;
            aProperties[nIndex].toolType = MotionEvent.TOOL_TYPE_FINGER;
            aCoords[nIndex] = new MotionEvent.PointerCoords();
            aCoords[nIndex].x = aXY[2 * nIndex];
            aCoords[nIndex].y = aXY[2 * nIndex + 1];
        }
        final long nNow = SystemClock.uptimeMillis();
        return MotionEvent.obtain(nNow, nNow, nAction, nCount, aProperties, aCoords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void idleUntilBorn() throws Exception
    {
        // Rockford is not in the frame until he is born. This polls every 50 ms of clock for up to
        // 5 s, and fails if he never shows.
        for (int nMs = 0; nMs < 5000 && rockford(frame()) < 0; nMs += 50) idle(50);
        assertTrue(rockford(frame()) >= 0);
    }

    static MainActivity startAndPlayRules(int nCaveIndex) throws Exception
    {
        final MainActivity oActivity = start();
        assertTrue(PlayContext.File.loadFile(sRules));
        oActivity.play(new PlayContext.Cave(sRules, "Rules", nCaveIndex, 0));
        return oActivity;
    }

    static void unlockAllCaves()
    {
        // With this purchase held, the caves after the first are playable. Tests without it find
        // the next cave locked.
        StandInStore.holdPurchase("unlock.all.levels", Purchase.PurchaseState.PURCHASED, true);
    }

    @Test
    public void theTimerTicksTheGameByTheJoystickAndTheTitleFollows() throws Exception
    {
        final MainActivity oActivity = start();
        assertEquals("Classic 1 - A1", title(oActivity));
        idleUntilBorn();
        idle(200);
        // Once Rockford is born, the title turns from the cave's name to the diamond count.
        assertEquals("Diamonds: 0 / " + game().getDiamondLimit(), title(oActivity));

        final int nBorn = rockford(frame());
        touchJoystick(oActivity, MotionEvent.ACTION_DOWN, 60, 0);
        idle(160);
        // Cells run row by row, so one cell to the right is the index plus 1. A finger 60 px right
        // of the centre steers right, and after its release 600 ms move him no further.
        assertEquals(nBorn + 1, rockford(frame()));
        touchJoystick(oActivity, MotionEvent.ACTION_UP, 60, 0);
        idle(600);
        assertEquals(nBorn + 1, rockford(frame()));
    }

    @Test
    public void aWonCavePlaysTheNextOne() throws Exception
    {
        unlockAllCaves();
        final MainActivity oActivity = startAndPlayRules(0); // W P d X W
        idleUntilBorn();
        touchJoystick(oActivity, MotionEvent.ACTION_DOWN, 60, 0);
        // Ticks until the cave index leaves 0. Rockford runs right, takes the diamond and enters
        // the exit, and the win moves on to B1.
        for (int nMs = 0; nMs < 6000 && PlayContext.getInstance().getCurrentCave().getCaveIndex() == 0; nMs += 50) idle(50);
        assertEquals("Test/Rules.bd( B1 )", PlayContext.getInstance().getCurrentCave().getFilePathAndCaveCC());
    }

    @Test
    public void aLockedNextCaveFallsBackToTheDefaultOne() throws Exception
    {
        final MainActivity oActivity = startAndPlayRules(0);
        idleUntilBorn();
        touchJoystick(oActivity, MotionEvent.ACTION_DOWN, 60, 0);
        // Without the purchase the next cave is locked, so the win leaves the rules file for A1 of
        // the default file.
        for (int nMs = 0; nMs < 6000 && PlayContext.getInstance().getCurrentCave().getFilePathAndCaveCC().startsWith("Test/"); nMs += 50) idle(50);
        idle(200);
        assertEquals("Classic/BD1.bd( A1 )", PlayContext.getInstance().getCurrentCave().getFilePathAndCaveCC());
        assertEquals("Classic 1 - A1", title(oActivity));
    }

    @Test
    public void aLostCavePlaysAgain() throws Exception
    {
        unlockAllCaves();
        startAndPlayRules(1); // one second of cave time
        // Cave B1 runs out of time. The test waits for mode 3, then for mode 1, and expects the
        // same cave to be current.
        idleUntilMode(3, 10000);
        idleUntilMode(1, 5000);
        assertEquals("Test/Rules.bd( B1 )", PlayContext.getInstance().getCurrentCave().getFilePathAndCaveCC());
    }

    @Test
    public void theJoysticksGiveDirectionAndActionAndShowTheirState() throws Exception
    {
        final MainActivity oActivity = start();
        final ScreenJoystickPair oPair = oActivity.m_oScreenJoystickPair;
        final ImageView oJoystick = oActivity.findViewById(R.id.main_imageViewJoystick1);

        // Each row gives the finger's offset from the centre and the control value expected: right
        // 2, left 1, up 4, down 8, and the centre 16. These are the same bits as RulesTest's R, L,
        // U, D and ACTION.
        final int[][] aTouches = { { 60, 0, 2, 0 }, { -60, 0, 1, 0 }, { 0, -60, 4, 0 }, { 0, 60, 8, 0 }, { 0, 0, 16, 0 } };
        Object oShown = null;
        for (int[] aTouch : aTouches)
        {
            touchJoystick(oActivity, MotionEvent.ACTION_DOWN, aTouch[0], aTouch[1]);
            assertEquals(Arrays.toString(aTouch), aTouch[2], oPair.getGameControl());
            final Object oPicture = ((BitmapDrawable) oJoystick.getDrawable()).getBitmap();
            // Each new state must show a different bitmap object from the one before, compared by
            // reference.
            assertTrue(oPicture != oShown);
            oShown = oPicture;
        }
        touchJoystick(oActivity, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0, oPair.getGameControl());
        assertSame(getField(oPair, "m_oJoystickBitmapXX"), ((BitmapDrawable) oJoystick.getDrawable()).getBitmap());
    }

    @Test
    public void twoFingersOnTheTwoJoysticksEachSteerTheirOwn() throws Exception
    {
        final MainActivity oActivity = start();
        final View oTouchView = oActivity.findViewById(R.id.main_touchView);
        final Rect oRect1 = joystickRect(oActivity, R.id.main_imageViewJoystick1);
        final Rect oRect2 = joystickRect(oActivity, R.id.main_imageViewJoystick2);
        final float fX1 = oRect1.centerX() + 60, fY1 = oRect1.centerY();

        oTouchView.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, fX1, fY1));
        // The action carries pointer index 1 in its shifted bits, so finger 1 goes down while
        // finger 0 stays; the event lists both.
        oTouchView.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            fX1, fY1, oRect2.centerX() - 60, oRect2.centerY()));
        // Right (2) from the first joystick and left (1) from the second give 3. After the move,
        // right (2) and up (4) give 6.
        assertEquals(2 | 1, oActivity.m_oScreenJoystickPair.getGameControl());
        // The second finger moves up while the first stays
        oTouchView.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, fX1, fY1, oRect2.centerX(), oRect2.centerY() - 60));
        assertEquals(2 | 4, oActivity.m_oScreenJoystickPair.getGameControl());
    }

    @Test
    public void aDoubleTapReplaysALostCaveAtOnce() throws Exception
    {
        unlockAllCaves();
        final MainActivity oActivity = startAndPlayRules(1);
        idleUntilBorn();
        // Waits until Rockford leaves the frame as B1's time runs out; the game is still in mode
        // 2.
        for (int nMs = 0; nMs < 3000 && rockford(frame()) >= 0; nMs += 50) idle(50);
        assertEquals(2, game().getGameMode());

        final long nNow = SystemClock.uptimeMillis();
        final int[] aTimes = { 0, 60, 160, 220 };
        final int[] aActions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int nEvent = 0; nEvent < 4; nEvent++)
        {
            // nEvent & 2 is 0 for events 0 and 1 and 2 for events 2 and 3. So each tap's down time
            // is its own down: 0 ms for the first tap and 160 ms for the second.
            final long nDown = nNow + aTimes[nEvent & 2];
            oActivity.dispatchTouchEvent(MotionEvent.obtain(nDown, nNow + aTimes[nEvent], aActions[nEvent], 100, 100, 0));
        }
        // The second tap moves the game to mode 3 straight away, with no timer tick in between.
        assertEquals(3, game().getGameMode());
    }

    @Test
    public void restartStartsTheCaveAgainAndTheMenuPausesTheTimer() throws Exception
    {
        final MainActivity oActivity = start();
        idleUntilMode(2, 5000);
        shadowOf(oActivity).clickMenuItem(R.id.menuitem_main_restart);
        assertEquals(0, game().getGameMode());
        idle(200);
        assertEquals("Classic 1 - A1", title(oActivity));

        final Toolbar oToolbar = oActivity.findViewById(R.id.toolbar_common);
        oToolbar.showOverflowMenu();
        idle(0);
        // The open overflow menu drops the main handler, so the timer stops and 3 s of clock leave
        // the mode as it was.
        assertNull(oActivity.m_oMainHandler);
        final int nMode = game().getGameMode();
        idle(3000);
        assertEquals(nMode, game().getGameMode());

        oToolbar.hideOverflowMenu();
        idle(0);
        // Closing the menu brings a handler back, and the game goes on to mode 2.
        assertNotNull(oActivity.m_oMainHandler);
        idleUntilMode(2, 5000);
        assertEquals(2, game().getGameMode());
    }
}
