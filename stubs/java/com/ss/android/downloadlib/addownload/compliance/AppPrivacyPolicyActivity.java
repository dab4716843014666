// Stand-in for the ad SDK download module's AppPrivacyPolicyActivity: an empty activity. Not the real SDK.
package com.ss.android.downloadlib.addownload.compliance;

public class AppPrivacyPolicyActivity extends android.app.Activity {}
