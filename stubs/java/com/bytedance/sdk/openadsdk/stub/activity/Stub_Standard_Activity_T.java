// Stand-in for the ad SDK's Stub_Standard_Activity_T: an empty activity. Not the real SDK.
package com.bytedance.sdk.openadsdk.stub.activity;

public class Stub_Standard_Activity_T extends android.app.Activity {}
