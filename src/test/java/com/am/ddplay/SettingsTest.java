package com.am.ddplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Settings screen's three switches, saved in the preferences and applied to the game. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends GameTestSupport
{
    /** Taps the row; its switch after the tap. */
    private static Switch tap(ListView oList, int nPosition)
    {
        oList.performItemClick(oList.getChildAt(nPosition), nPosition, nPosition);
        return oList.getChildAt(nPosition).findViewById(R.id.listitem_swSwitch);
    }

    @Test
    public void theSwitchesAreSavedOnPauseAndAppliedToTheGameOnResume() throws Exception
    {
        final ActivityController<MainActivity> oController = startController();
        shadowOf(oController.get()).clickMenuItem(R.id.menuitem_main_settings);
        final Intent oIntent = shadowOf(oController.get()).getNextStartedActivity();
        oController.pause();
        final ActivityController<SettingsActivity> oSettings = Robolectric.buildActivity(SettingsActivity.class, oIntent).setup();
        idle(0);

        final ListView oList = oSettings.get().findViewById(R.id.settings_listView);
        for (int nPosition = 1; nPosition <= 3; nPosition++)
        {
            assertFalse(((Switch) oList.getChildAt(nPosition).findViewById(R.id.listitem_swSwitch)).isChecked());
            assertTrue(tap(oList, nPosition).isChecked());
        }
        assertFalse(tap(oList, 1).isChecked());
        tap(oList, 1);

        oSettings.pause();
        final SharedPreferences oPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        for (String sKey : new String[] { "GameSettings.IsSafeImpactOn", "GameSettings.IsSafeFlyTouch", "GameSettings.PushImmediatly" })
        {
            assertTrue(sKey, oPreferences.getBoolean(sKey, false));
        }

        // A later start: its game begins with the switches off, and the main screen's resume applies
        // the saved ones. In cave D of the test file, "W rP  W", one step left then pushes at once.
        oSettings.stop().destroy();
        oController.stop().destroy();
        restartApp();
        PlayContext.getInstance().applyGameSettings(false);
        start();
        PlayContext.File.loadFile(sRules);
        RulesTest.play(3);
        assertEquals(RulesTest.BOULDER, RulesTest.at(RulesTest.tick(RulesTest.L), 1, 1));
    }
}
