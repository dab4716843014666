// Stand-in for the ad SDK's Stub_Standard_Portrait_Activity: an empty activity. Not the real SDK.
package com.bytedance.sdk.openadsdk.stub.activity;

public class Stub_Standard_Portrait_Activity extends android.app.Activity {}
