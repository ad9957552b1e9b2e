/*
 * Tests the cave preview screen and the level pack pages on Robolectric. MainActivity is started
 * as from the launcher, and each further screen is built by hand from the intent its parent
 * started for a result. followController takes that intent, checks its target class and sets the
 * activity up. giveResult hands a finished activity's result back to its parent, so a chain of
 * main, pages and preview is closed from the back to the front. selectTitle and isGrey read the
 * preview's state: the select item's title, Play or Unlock, and whether a cave's picture is drawn
 * through a colour matrix other than the identity.
 */
package com.am.ddplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Select level (the cave previews) and Level pack (the config's pages). */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectionTest extends GameTestSupport
{
    static <T extends Activity> T follow(Activity oFrom, Class<T> oClass) { return followController(oFrom, oClass).get(); }

    /**
     * Each call takes the next intent off the list of those oFrom started for a result, so a
     * second call on the same activity gets the one started after the first. The new activity is
     * built from that same intent, which giveResult needs to find the request code. idle(0) runs
     * what the setup posted to the main looper, so views and fragments are in place before the
     * test reads them.
     */
    static <T extends Activity> ActivityController<T> followController(Activity oFrom, Class<T> oClass)
    {
        final Intent oIntent = shadowOf(oFrom).getNextStartedActivityForResult().intent;
        assertEquals(oClass.getName(), oIntent.getComponent().getClassName());
        final ActivityController<T> oController = Robolectric.buildActivity(oClass, oIntent).setup();
        idle(0);
        return oController;
    }

    /** The chosen activity's result goes back to the one that started it. */
    static void giveResult(Activity oFrom, Activity oTo)
    {
        // Only a finished activity has a result to give, so a screen that did not close fails here
        // instead of passing on a result it never set.
        assertTrue(oFrom.isFinishing());
        // receiveResult matches oFrom's intent to the request it was started with, then calls
        // oTo's onActivityResult with that request code and oFrom's result.
        shadowOf(oTo).receiveResult(oFrom.getIntent(), shadowOf(oFrom).getResultCode(), shadowOf(oFrom).getResultIntent());
    }

    static String selectTitle(Activity oPreview)
    {
        final Toolbar oToolbar = oPreview.findViewById(R.id.toolbar_common);
        return oToolbar.getMenu().findItem(R.id.menuitem_cave_preview_select).getTitle().toString();
    }

    /**
     * Reads each fragment's private m_oCave and m_oImageView by reflection. The image must carry a
     * ColorMatrixColorFilter, or the cast or the null filter throws. A cave with no fragment in
     * the manager raises AssertionError.
     */
    static boolean isGrey(CavePreviewActivity oPreview, int nCaveIndex) throws Exception
    {
        for (Fragment oFragment : oPreview.getSupportFragmentManager().getFragments())
        {
            final PlayContext.Cave oCave = (PlayContext.Cave) getField(oFragment, "m_oCave");
            if (oCave.getCaveIndex() != nCaveIndex) continue;
            final ColorMatrix oMatrix = new ColorMatrix();
            ((ColorMatrixColorFilter) ((ImageView) getField(oFragment, "m_oImageView")).getColorFilter()).getColorMatrix(oMatrix);
            // A new ColorMatrix is the identity, so any other matrix counts as grey.
            return !Arrays.equals(new ColorMatrix().getArray(), oMatrix.getArray());
        }
        throw new AssertionError("No preview of cave " + nCaveIndex);
    }

    @Test
    public void selectLevelShowsTheCavesOfTheFileAndPlaysTheChosenOne() throws Exception
    {
        final MainActivity oMain = start();
        shadowOf(oMain).clickMenuItem(R.id.menuitem_main_select_level);
        final CavePreviewActivity oPreview = follow(oMain, CavePreviewActivity.class);

        assertEquals("Classic 1", title(oPreview));
        // Sixteen caves, with indexes 0 to 15, so the index buttons run from A to P and Q is
        // hidden.
        assertEquals(16, ((ViewPager) oPreview.findViewById(R.id.cave_preview_viewPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, oPreview.findViewById(R.id.button_cave_index_p).getVisibility());
        assertEquals(View.GONE, oPreview.findViewById(R.id.button_cave_index_q).getVisibility());
        assertEquals(View.VISIBLE, oPreview.findViewById(R.id.button_cave_level_5).getVisibility());
        assertTrue(oPreview.findViewById(R.id.button_cave_index_a).isSelected());
        assertTrue(oPreview.findViewById(R.id.button_cave_level_1).isSelected());
        assertFalse(isGrey(oPreview, 0));
        assertEquals("Play", selectTitle(oPreview));

        oPreview.findViewById(R.id.button_cave_index_e).performClick(); // E is locked
        idle(0);
        assertTrue(oPreview.findViewById(R.id.button_cave_index_e).isSelected());
        assertFalse(oPreview.findViewById(R.id.button_cave_index_a).isSelected());
        // Cave indexes count from 0, so E, the fifth button, is cave 4.
        assertTrue(isGrey(oPreview, 4));
        assertEquals("Unlock", selectTitle(oPreview));

        oPreview.findViewById(R.id.button_cave_index_c).performClick();
        idle(0);
        assertEquals("Play", selectTitle(oPreview));
        shadowOf(oPreview).clickMenuItem(R.id.menuitem_cave_preview_select);
        giveResult(oPreview, oMain);
        // The Play item sent the choice back as the result. idle(200) lets MainActivity's timer
        // tick, which shows the title of the chosen cave C, index 2.
        idle(200);
        assertEquals("Classic 1 - C1", title(oMain));
        assertEquals(2, PlayContext.getInstance().getCurrentCave().getCaveIndex());
    }

    @Test
    public void aRecreatedPreviewShowsItsCavesAgain() throws Exception
    {
        final ActivityController<CavePreviewActivity> oController = UnlockTest.previewControllerOfE(start());
        idle(0);

        // recreate rebuilds the activity from its saved state. Cave E, index 4, must still be grey
        // with the Unlock title, while D is not grey.
        final CavePreviewActivity oPreview = oController.recreate().get(); // as on a rotation
        idle(0);
        assertTrue(isGrey(oPreview, 4));
        assertFalse(isGrey(oPreview, 3));
        assertEquals("Unlock", selectTitle(oPreview));
    }

    @Test
    public void aConfigSectionPageOrRootWithoutItemsIsDroppedAndTheRestIsKept() throws Exception
    {
        // org.json takes the single quotes as string quotes. Root page P has a section holding
        // only a header and a section holding a link to Q, and Q has no items. After the build,
        // one page is left in the list and P keeps one of its two sections.
        final CaveConfigHelper.Root oRoot = new CaveConfigHelper.Root(new JSONObject("{'root::page':'P','root::list':["
            + "{'page::title':'P','page::items':[{'section::header':'None'},{'section::items':[{'page::title':'Q'}]}]},"
            + "{'page::title':'Q'}]}"));
        assertEquals(1, oRoot.aPageList.size());
        assertEquals(1, oRoot.oRootPage.aSection.size());
        // A root with a page name but no list keeps nothing and is empty.
        assertTrue(new CaveConfigHelper.Root(new JSONObject("{'root::page':'P'}")).isEmpty());
    }

    @Test
    public void levelPackListsThePagesAndTheChosenCaveClosesTheChain() throws Exception
    {
        final MainActivity oMain = start();
        shadowOf(oMain).clickMenuItem(R.id.menuitem_main_level_pack);
        final CaveSelectionActivity oRoot = follow(oMain, CaveSelectionActivity.class);

        final ListView oList = oRoot.findViewById(R.id.cave_selection_listView);
        final ListAdapter oAdapter = oList.getAdapter();
        assertEquals("Caves", title(oRoot));
        // Row 0 is a section header, row 1 is a file with no arrow, and row 3 is a link to a page
        // with its arrow.
        assertEquals("CLASSIC", ((TextView) oAdapter.getView(0, null, oList).findViewById(R.id.listitem_tvHeader)).getText().toString());
        final View oFileRow = oAdapter.getView(1, null, oList);
        assertEquals("Classic 1", ((TextView) oFileRow.findViewById(R.id.listitem_tvTitle)).getText().toString());
        assertEquals(View.GONE, oFileRow.findViewById(R.id.listitem_ivArrow).getVisibility());
        final View oPageRow = oAdapter.getView(3, null, oList);
        assertEquals("Extra caves", ((TextView) oPageRow.findViewById(R.id.listitem_tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, oPageRow.findViewById(R.id.listitem_ivArrow).getVisibility());

        // A page link opens its page; a file there opens its preview: one level, all locked
        oList.performItemClick(oPageRow, 3, 3);
        // The click on the link started a second CaveSelectionActivity, for the Extra page.
        final CaveSelectionActivity oExtra = follow(oRoot, CaveSelectionActivity.class);
        assertEquals("Extra caves", title(oExtra));
        final ListView oExtraList = oExtra.findViewById(R.id.cave_selection_listView);
        oExtraList.performItemClick(oExtraList.getAdapter().getView(1, null, oExtraList), 1, 1);
        final CavePreviewActivity oExtraPreview = follow(oExtra, CavePreviewActivity.class);
        assertEquals("Extra 1", title(oExtraPreview));
        // With one level the bar of level buttons is hidden, and the Unlock title shows that the
        // file's caves are locked.
        assertEquals(View.GONE, oExtraPreview.findViewById(R.id.cave_level_buttonBar).getVisibility());
        assertEquals("Unlock", selectTitle(oExtraPreview));

        // The file of the root page: its cave chosen closes the chain and is played
        oList.performItemClick(oFileRow, 1, 1);
        // The Extra page's intent was already taken off oRoot's list, so this call gets the
        // preview started by the click on the file row.
        final CavePreviewActivity oPreview = follow(oRoot, CavePreviewActivity.class);
        oPreview.findViewById(R.id.button_cave_index_b).performClick();
        shadowOf(oPreview).clickMenuItem(R.id.menuitem_cave_preview_select);
        // The result travels back twice. The preview's result makes the page activity finish with
        // it, and that activity passes it on to MainActivity.
        giveResult(oPreview, oRoot);
        giveResult(oRoot, oMain);
        idle(200);
        assertEquals("Classic 1 - B1", title(oMain));
    }
}
