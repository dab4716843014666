// Stand-in for the ad SDK download module's AppDetailInfoActivity: an empty activity. Not the real SDK.
package com.ss.android.downloadlib.addownload.compliance;

public class AppDetailInfoActivity extends android.app.Activity {}
