// Stand-in for the ad SDK's entry point: remembers init, hands out one manager. Not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();
    private static TTAdConfig config;

    public static TTAdManager getAdManager() { return MANAGER; }

    public static void init(Context context, TTAdConfig adConfig) { config = adConfig; }

    public static boolean isInitSuccess() { return config != null; }

    // Nothing to start: this network needs no warm-up.
    public static void start() { }
}
