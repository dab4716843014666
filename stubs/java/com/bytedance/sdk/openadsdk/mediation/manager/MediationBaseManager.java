// Stand-in for the ad SDK's per-ad mediation manager: ready once loaded, no eCPM info. Not the real SDK.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private boolean ready = true;

    public boolean isReady() { return ready; }

    public MediationAdEcpmInfo getShowEcpm() { return null; }

    public void destroy() { ready = false; }
}
