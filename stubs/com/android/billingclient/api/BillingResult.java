// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

public final class BillingResult {
    private final int m_nResponseCode;
    private final String m_sDebugMessage;

    BillingResult(int nResponseCode, String sDebugMessage) {
        m_nResponseCode = nResponseCode;
        m_sDebugMessage = sDebugMessage;
    }

    public int getResponseCode() { return m_nResponseCode; }
    public String getDebugMessage() { return m_sDebugMessage; }
}
