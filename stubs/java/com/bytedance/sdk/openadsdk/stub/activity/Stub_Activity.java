// Stand-in for the ad SDK's Stub_Activity: an empty activity. Not the real SDK.
package com.bytedance.sdk.openadsdk.stub.activity;

public class Stub_Activity extends android.app.Activity {}
