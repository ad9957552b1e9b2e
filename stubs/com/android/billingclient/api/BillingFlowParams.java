// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails m_oSkuDetails;

    private BillingFlowParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams m_oParams = new BillingFlowParams();

        private Builder() { }

        public Builder setSkuDetails(SkuDetails oSkuDetails) { m_oParams.m_oSkuDetails = oSkuDetails; return this; }

        public BillingFlowParams build() { return m_oParams; }
    }
}
