// Stand-in for the billing client, written for this project (not the real library). It answers
// as a store where nothing was paid; only a test's own calls to StandInStore change that.

package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    String m_sType;
    List<String> m_aSkuList = new ArrayList<String>();

    private SkuDetailsParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams m_oParams = new SkuDetailsParams();

        private Builder() { }

        public Builder setType(String sType) { m_oParams.m_sType = sType; return this; }

        public Builder setSkusList(List<String> aSkuList) {
            m_oParams.m_aSkuList = new ArrayList<String>(aSkuList);
            return this;
        }

        public SkuDetailsParams build() { return m_oParams; }
    }
}
