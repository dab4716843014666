// Stand-in for the ad SDK download module's JumpKllkActivity: an empty activity. Not the real SDK.
package com.ss.android.downloadlib.activity;

public class JumpKllkActivity extends android.app.Activity {}
