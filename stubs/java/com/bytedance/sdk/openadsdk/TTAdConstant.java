// Stand-in for the ad SDK's TTAdConstant: the orientation value the app uses. Not the real SDK.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int VERTICAL = 1;
}
