// Stand-in for the ad SDK download module's TTDelegateActivity: an empty activity. Not the real SDK.
package com.ss.android.downloadlib.activity;

public class TTDelegateActivity extends android.app.Activity {}
