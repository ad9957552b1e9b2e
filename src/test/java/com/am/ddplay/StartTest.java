package com.am.ddplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start, the saved cave and the self-test of the bundled data. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestSupport
{
    @Test
    public void startShowsTheDefaultCaveWithItsTitleAndJoysticks() throws Exception
    {
        final MainActivity oActivity = start();

        assertEquals("Classic 1 - A1", title(oActivity));
        assertEquals(sDefaultFile, getField(PlayContext.getInstance().getCurrentCave(), "m_sFilePath"));
        final BitmapDrawable oPicture = (BitmapDrawable) ((ImageView) oActivity.findViewById(R.id.main_imageView)).getDrawable();
        assertEquals(640, oPicture.getBitmap().getWidth());
        assertEquals(352, oPicture.getBitmap().getHeight());

        idle(400); // a few ticks: the joysticks show their idle picture
        assertNotNull(((ImageView) oActivity.findViewById(R.id.main_imageViewJoystick1)).getDrawable());
        assertNotNull(((ImageView) oActivity.findViewById(R.id.main_imageViewJoystick2)).getDrawable());
        assertEquals("", errorLogs());
    }

    @Test
    public void thePlayedCaveIsRestoredAtTheNextStart() throws Exception
    {
        final ActivityController<MainActivity> oController = startController();
        oController.get().play(new PlayContext.Cave(sDefaultFile, "Classic 1", 2, 0));

        oController.pause().stop().destroy();
        restartApp();
        final MainActivity oNext = start();
        assertEquals("Classic 1 - C1", title(oNext));
    }

    @Test
    public void aBadSavedCaveFallsBackToTheDefault() throws Exception
    {
        final SharedPreferences oPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        oPreferences.edit().putString("CurrentCave.FilePath", "ddplay://Classic/Missing.bd")
                           .putString("CurrentCave.FileTitle", "Missing").commit();

        final MainActivity oActivity = start();
        assertEquals("Classic 1 - A1", title(oActivity));
    }

    @Test
    public void theSelfTestFindsTheBundledFilesAndConfigWhole() throws Exception
    {
        start();
        ShadowLog.clear();
        new DiagnosticUnitTest().testAllCaves();
        assertEquals("", errorLogs());
        assertEquals(2, PlayContext.File.getCount());
    }
}
