package com.am.ddplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.StandInStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared steps of the tests: a fresh app as at a new start, the start from the launcher intent, the
 * game's ticks and its frames.
 */
abstract class GameTestSupport
{
    static final String sDefaultFile = "ddplay://Classic/BD1.bd";
    static final String sRules = "ddplay://Test/Rules.bd";

    @Before
    public void freshApp() throws Exception
    {
        // A new start, with nothing bought in the stand-in's store
        restartApp();
        StandInStore.reset();
        ShadowLog.clear();
    }

    /** A later start of the app: the singletons and the purchase state in statics go, the preferences stay. */
    void restartApp() throws Exception
    {
        setStatic(PlayContext.class, "ms_oPlayContext", null);
        setStatic(Settings.class, "m_nLevelsPurchaseState", 0);
        setStatic(Settings.class, "m_bLevelsPurchaseAcknowledgedByClient", false);
    }

    static ActivityController<MainActivity> startController()
    {
        final Context oContext = RuntimeEnvironment.getApplication();
        final Intent oIntent = oContext.getPackageManager().getLaunchIntentForPackage(oContext.getPackageName());
        final ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class, oIntent).setup();
        idle(200); // the billing answers and the first tick, which shows the title
        return oController;
    }

    static MainActivity start() { return startController().get(); }

    static void idle(long nMs)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMs));
    }

    /** Runs the main timer until the game is in nMode, at most nMaxMs of clock time. */
    static void idleUntilMode(int nMode, long nMaxMs)
    {
        for (long nMs = 0; nMs < nMaxMs && game().getGameMode() != nMode; nMs += 50) { idle(50); }
    }

    static PlayContext.Game game() { return PlayContext.getInstance().getCurrentGame(); }

    static String title(Activity oActivity)
    {
        final CharSequence sTitle = ((AppCompatActivity) oActivity).getSupportActionBar().getTitle();
        return sTitle == null ? null : sTitle.toString();
    }

    /** The running game's frame: {width, height, sprite ids}. */
    static int[] frame() throws Exception
    {
        final Method oMethod = PlayContext.class.getDeclaredMethod("drawGameJNI");
        oMethod.setAccessible(true);
        return (int[]) oMethod.invoke(null);
    }

    /** The index in the frame of the first cell with the sprite id, -1 if none. */
    static int find(int[] aFrame, int nId)
    {
        for (int nIndex = 2; nIndex < aFrame.length; nIndex++) { if (aFrame[nIndex] == nId) return nIndex; }
        return -1;
    }

    /** The index in the frame of Rockford (sprite page 2), -1 if he is not there. */
    static int rockford(int[] aFrame)
    {
        for (int nIndex = 2; nIndex < aFrame.length; nIndex++) { if ((aFrame[nIndex] & 0xFF00) == 0x0200) return nIndex; }
        return -1;
    }

    /** The errors that the app logged, one a line; empty when none. */
    static String errorLogs()
    {
        final StringBuilder oErrors = new StringBuilder();
        for (ShadowLog.LogItem oItem : ShadowLog.getLogsForTag("ddplay")) { if (oItem.type >= android.util.Log.ERROR) oErrors.append(oItem.msg).append('\n'); }
        return oErrors.toString();
    }

    static void setStatic(Class<?> oClass, String sField, Object oValue) throws Exception
    {
        final Field oField = oClass.getDeclaredField(sField);
        oField.setAccessible(true);
        oField.set(null, oValue);
    }

    static Object getField(Object oObject, String sField) throws Exception
    {
        final Field oField = oObject.getClass().getDeclaredField(sField);
        oField.setAccessible(true);
        return oField.get(oObject);
    }
}
