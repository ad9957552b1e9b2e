// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String m_sPurchaseToken;

    private AcknowledgePurchaseParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final AcknowledgePurchaseParams m_oParams = new AcknowledgePurchaseParams();

        private Builder() { }

        public Builder setPurchaseToken(String sPurchaseToken) {
            m_oParams.m_sPurchaseToken = sPurchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() { return m_oParams; }
    }
}
