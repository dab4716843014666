// Stand-in for the ad SDK's MediationSplashRequestInfo: keeps the four strings it is built with. Not the real SDK.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationSplashRequestInfo {
    final String networkName, slotId, appId, extra;

    public MediationSplashRequestInfo(String networkName, String slotId, String appId, String extra) {
        this.networkName = networkName;
        this.slotId = slotId;
        this.appId = appId;
        this.extra = extra;
    }
}
