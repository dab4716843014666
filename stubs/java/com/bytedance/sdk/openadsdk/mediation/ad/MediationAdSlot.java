// Stand-in for the ad SDK's MediationAdSlot: keeps what the app sets. Not the real SDK.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    MediationSplashRequestInfo splashRequestInfo;

    public static class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setMediationSplashRequestInfo(MediationSplashRequestInfo info) { slot.splashRequestInfo = info; return this; }
        public MediationAdSlot build() { return slot; }
    }
}
