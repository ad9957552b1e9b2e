package com.am.ddplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on Robolectric as its host (README: mvn -B test -Dtest=AppStartRun; left out of the
 * normal test run): MainActivity from the launcher intent runs for some seconds, the titles it shows
 * are printed and the screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartRun
{
    @Test
    public void run() throws Exception
    {
        final Context oContext = RuntimeEnvironment.getApplication();
        final Intent oIntent = oContext.getPackageManager().getLaunchIntentForPackage(oContext.getPackageName());
        final MainActivity oActivity = Robolectric.buildActivity(MainActivity.class, oIntent).setup().get();

        String sShown = null;
        for (int nMs = 0; nMs < 6000; nMs += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            final String sTitle = String.valueOf(oActivity.getSupportActionBar().getTitle());
            if (!sTitle.equals(sShown)) { System.out.println("Title: " + sTitle); sShown = sTitle; }
        }

        final View oScreen = oActivity.getWindow().getDecorView();
        final Bitmap oBitmap = Bitmap.createBitmap(oScreen.getWidth(), oScreen.getHeight(), Bitmap.Config.ARGB_8888);
        oScreen.draw(new Canvas(oBitmap));
        try (FileOutputStream oOut = new FileOutputStream("target/screen.png")) { oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut); }
        System.out.println("Screen saved to target/screen.png");
    }
}
