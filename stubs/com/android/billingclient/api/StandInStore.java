// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind the stand-in client. It lists "unlock.all.levels", holds no purchase and ends
 * every billing flow in ERROR until a test calls a public method here; the app never does.
 */
public final class StandInStore {
    private static final List<Purchase> s_aHeldPurchases = new ArrayList<Purchase>();
    private static final Map<String, Integer> s_oNextFlowStates = new HashMap<String, Integer>();
    private static boolean s_bCancelNextFlow = false;
    private static int s_nTokenCount = 0;

    private StandInStore() { }

    /**
     * The next billing flow for sSku ends OK with a new purchase in nPurchaseState (PURCHASED or
     * PENDING), not acknowledged, which the store then holds in place of any earlier one of sSku.
     */
    public static synchronized void givePurchase(String sSku, int nPurchaseState) {
        checkPurchaseState(nPurchaseState);
        s_oNextFlowStates.put(sSku, nPurchaseState);
    }

    /** The next billing flow, whatever its sku, ends USER_CANCELED; a given purchase waits. */
    public static synchronized void cancelNextFlow() {
        s_bCancelNextFlow = true;
    }

    /** The store already holds a purchase of sSku, as if bought earlier. */
    public static synchronized void holdPurchase(String sSku, int nPurchaseState, boolean bAcknowledged) {
        checkPurchaseState(nPurchaseState);
        hold(new Purchase(sSku, nPurchaseState, bAcknowledged, "stand-in-token-" + (++s_nTokenCount)));
    }

    /** Back to nothing paid. */
    public static synchronized void reset() {
        s_aHeldPurchases.clear();
        s_oNextFlowStates.clear();
        s_bCancelNextFlow = false;
    }

    static BillingResult ok() { return new BillingResult(BillingClient.BillingResponseCode.OK, ""); }
    static boolean lists(String sSku) { return "unlock.all.levels".equals(sSku); }

    static synchronized List<Purchase> heldPurchases(String sSkuType) {
        return new ArrayList<Purchase>(BillingClient.SkuType.INAPP.equals(sSkuType) ? s_aHeldPurchases : List.of());
    }

    /** Ends one billing flow: the result and purchase list for onPurchasesUpdated. */
    static synchronized Purchase.PurchasesResult runFlow(String sSku) {
        if (s_bCancelNextFlow) {
            s_bCancelNextFlow = false;
            return new Purchase.PurchasesResult(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED,
                    "The user canceled the billing flow"), null);
        }
        Integer oState = s_oNextFlowStates.remove(sSku);
        if (oState == null)
            return new Purchase.PurchasesResult(new BillingResult(BillingClient.BillingResponseCode.ERROR,
                    "No billing store is reachable on this device"), null);
        Purchase oPurchase = new Purchase(sSku, oState, false, "stand-in-token-" + (++s_nTokenCount));
        hold(oPurchase);
        return new Purchase.PurchasesResult(ok(), new ArrayList<Purchase>(List.of(oPurchase)));
    }

    static synchronized BillingResult acknowledge(String sPurchaseToken) {
        for (int i = 0; i < s_aHeldPurchases.size(); i++) {
            Purchase oPurchase = s_aHeldPurchases.get(i);
            if (!oPurchase.getPurchaseToken().equals(sPurchaseToken))
                continue;
            if (Purchase.PurchaseState.PURCHASED != oPurchase.getPurchaseState())
                return new BillingResult(BillingClient.BillingResponseCode.ERROR, "A pending purchase cannot be acknowledged");
            s_aHeldPurchases.set(i, new Purchase(oPurchase.getSku(), oPurchase.getPurchaseState(), true, sPurchaseToken));
            return ok();
        }
        return new BillingResult(BillingClient.BillingResponseCode.ERROR, "The store holds no purchase with this token");
    }

    private static void hold(Purchase oPurchase) {
        s_aHeldPurchases.removeIf(oHeld -> oHeld.getSku().equals(oPurchase.getSku()));
        s_aHeldPurchases.add(oPurchase);
    }

    private static void checkPurchaseState(int nPurchaseState) {
        if (Purchase.PurchaseState.PURCHASED != nPurchaseState && Purchase.PurchaseState.PENDING != nPurchaseState)
            throw new IllegalArgumentException("Purchase state must be PURCHASED or PENDING: " + nPurchaseState);
    }
}
