// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of StandInStore. Every listener answer is posted to the main thread; an answer still on
 * its way when endConnection is called is dropped.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener m_oListener;

        private Builder() { }

        public Builder setListener(PurchasesUpdatedListener oListener) { m_oListener = oListener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(m_oListener); }
    }

    public static Builder newBuilder(Context oContext) { return new Builder(); }

    private final PurchasesUpdatedListener m_oPurchasesUpdatedListener;
    private boolean m_bOpen = false;
    private boolean m_bReady = false;

    private BillingClient(PurchasesUpdatedListener oListener) {
        m_oPurchasesUpdatedListener = oListener;
    }

    public void startConnection(BillingClientStateListener oListener) {
        m_bOpen = true;
        post(() -> {
            m_bReady = true;
            oListener.onBillingSetupFinished(StandInStore.ok());
        });
    }

    public void endConnection() {
        m_bOpen = false;
        m_bReady = false;
    }

    public boolean isReady() { return m_bReady; }

    public Purchase.PurchasesResult queryPurchases(String sSkuType) {
        return new Purchase.PurchasesResult(StandInStore.ok(), StandInStore.heldPurchases(sSkuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams oParams, SkuDetailsResponseListener oListener) {
        List<SkuDetails> aSkuDetailsList = new ArrayList<SkuDetails>();
        for (String sSku : oParams.m_aSkuList) {
            if (SkuType.INAPP.equals(oParams.m_sType) && StandInStore.lists(sSku))
                aSkuDetailsList.add(new SkuDetails(sSku));
        }
        post(() -> oListener.onSkuDetailsResponse(StandInStore.ok(), aSkuDetailsList));
    }

    /** Returns OK at once: the flow has started. Its outcome comes through onPurchasesUpdated. */
    public BillingResult launchBillingFlow(Activity oActivity, BillingFlowParams oParams) {
        SkuDetails oSkuDetails = oParams.m_oSkuDetails;
        Purchase.PurchasesResult oOutcome = StandInStore.runFlow(oSkuDetails != null ? oSkuDetails.getSku() : null);
        post(() -> {
            if (m_oPurchasesUpdatedListener != null)
                m_oPurchasesUpdatedListener.onPurchasesUpdated(oOutcome.m_oBillingResult, oOutcome.m_aPurchaseList);
        });
        return StandInStore.ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams oParams, AcknowledgePurchaseResponseListener oListener) {
        BillingResult oResult = StandInStore.acknowledge(oParams.m_sPurchaseToken);
        post(() -> oListener.onAcknowledgePurchaseResponse(oResult));
    }

    private void post(Runnable oAnswer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (m_bOpen)
                oAnswer.run();
        });
    }
}
