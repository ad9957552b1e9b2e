// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

import java.util.List;

/** A purchase as the store holds it at one moment; the store replaces it rather than change it. */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        final BillingResult m_oBillingResult;
        final List<Purchase> m_aPurchaseList;

        PurchasesResult(BillingResult oBillingResult, List<Purchase> aPurchaseList) {
            m_oBillingResult = oBillingResult;
            m_aPurchaseList = aPurchaseList;
        }

        public int getResponseCode() { return m_oBillingResult.getResponseCode(); }
        public List<Purchase> getPurchasesList() { return m_aPurchaseList; }
    }

    private final String m_sSku;
    private final int m_nPurchaseState;
    private final boolean m_bAcknowledged;
    private final String m_sPurchaseToken;

    Purchase(String sSku, int nPurchaseState, boolean bAcknowledged, String sPurchaseToken) {
        m_sSku = sSku;
        m_nPurchaseState = nPurchaseState;
        m_bAcknowledged = bAcknowledged;
        m_sPurchaseToken = sPurchaseToken;
    }

    public String getSku() { return m_sSku; }
    public int getPurchaseState() { return m_nPurchaseState; }
    public boolean isAcknowledged() { return m_bAcknowledged; }
    public String getPurchaseToken() { return m_sPurchaseToken; }
}
