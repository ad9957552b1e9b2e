package com.am.ddplay;

import static com.am.ddplay.LevelSelectionTest.isGrey;
import static com.am.ddplay.LevelSelectionTest.selectTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Unlocking the levels in the preview, and the store's purchase at the start. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest extends GameTestSupport
{
    private static final String sSku = "unlock.all.levels";

    static CavePreviewActivity previewOfE(MainActivity oMain) { return previewControllerOfE(oMain).get(); }

    static ActivityController<CavePreviewActivity> previewControllerOfE(MainActivity oMain)
    {
        shadowOf(oMain).clickMenuItem(R.id.menuitem_main_select_level);
        final ActivityController<CavePreviewActivity> oController = LevelSelectionTest.followController(oMain, CavePreviewActivity.class);
        oController.get().findViewById(R.id.button_cave_index_e).performClick();
        return oController;
    }

    static void unlock(CavePreviewActivity oPreview)
    {
        shadowOf(oPreview).clickMenuItem(R.id.menuitem_cave_preview_select);
        idle(100);
    }

    /** The shown dialog as "title, message". */
    static String dialog(CavePreviewActivity oPreview) throws Exception
    {
        final DialogFragment oDialog = (DialogFragment) oPreview.getSupportFragmentManager().findFragmentByTag("CavePreviewActivity.AlertDialog");
        assertTrue(oDialog.getDialog().isShowing());
        return getField(oDialog, "m_oBuilder").toString();
    }

    static boolean caveEUnlocked() { return new PlayContext.Cave(sDefaultFile, "Classic 1", 4, 0).isUnlocked(); }

    static Purchase storePurchase()
    {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0);
    }

    @Test
    public void unpaidUnlockShowsTheStoreErrorAndStaysLocked() throws Exception
    {
        final CavePreviewActivity oPreview = previewOfE(start());
        unlock(oPreview);

        final String sDialog = dialog(oPreview);
        assertTrue(sDialog, sDialog.startsWith("Google billing service error:") && sDialog.contains("NO BILLING STORE IS REACHABLE"));
        assertEquals("Unlock", selectTitle(oPreview));
        assertTrue(isGrey(oPreview, 4));
        assertFalse(Settings.isExtraLevelsAvailableForPlay());
    }

    @Test
    public void theStoreErrorIsShownAgainWhenThePreviewIsRecreated() throws Exception
    {
        final ActivityController<CavePreviewActivity> oController = previewControllerOfE(start());
        unlock(oController.get());
        final String sDialog = dialog(oController.get());

        final CavePreviewActivity oPreview = oController.recreate().get(); // as on a rotation
        idle(0);
        assertEquals(sDialog, dialog(oPreview));
    }

    @Test
    public void aPurchaseUnlocksAndIsKeptForLaterStarts() throws Exception
    {
        final ActivityController<MainActivity> oController = startController();
        final CavePreviewActivity oPreview = previewOfE(oController.get());
        oController.pause();
        StandInStore.givePurchase(sSku, Purchase.PurchaseState.PURCHASED);
        unlock(oPreview);
        assertTrue(dialog(oPreview).startsWith("All in-game levels were unlocked, Thank you"));
        assertEquals("Play", selectTitle(oPreview));
        assertFalse(isGrey(oPreview, 4));

        oPreview.finish();
        oController.resume(); // billing again: the acknowledged purchase is saved
        idle(100);
        assertTrue(storePurchase().isAcknowledged());

        oController.pause().stop().destroy();
        restartApp();
        StandInStore.reset();
        start();
        assertTrue(caveEUnlocked());
    }

    @Test
    public void aCancelOrAPendingPurchaseUnlocksNothing() throws Exception
    {
        final CavePreviewActivity oPreview = previewOfE(start());
        StandInStore.cancelNextFlow();
        unlock(oPreview);
        assertEquals("UNLOCKING OF LEVELS WAS CANCELED", ShadowToast.getTextOfLatestToast());

        StandInStore.givePurchase(sSku, Purchase.PurchaseState.PENDING);
        unlock(oPreview);
        assertTrue(dialog(oPreview).contains("However, your purchase is pending"));
        assertEquals("Unlock", selectTitle(oPreview));
        assertTrue(isGrey(oPreview, 4));
    }

    @Test
    public void aHeldPurchaseUnlocksAtTheStartAndIsAcknowledged() throws Exception
    {
        StandInStore.holdPurchase(sSku, Purchase.PurchaseState.PURCHASED, false);
        start();
        assertTrue(caveEUnlocked());
        assertTrue(storePurchase().isAcknowledged());
    }

    @Test
    public void aHeldPendingPurchaseIsToldAtTheStartAndUnlocksNothing() throws Exception
    {
        StandInStore.holdPurchase(sSku, Purchase.PurchaseState.PENDING, false);
        start();
        assertEquals("\nYOUR IN-APP PURCHASE IS STILL PENDING\n", ShadowToast.getTextOfLatestToast());
        assertFalse(caveEUnlocked());
    }
}
