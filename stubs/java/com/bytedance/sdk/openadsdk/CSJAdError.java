// Stand-in for the ad SDK's CSJAdError: only the type; this network always fills, so none is made. Not the real SDK.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
}
