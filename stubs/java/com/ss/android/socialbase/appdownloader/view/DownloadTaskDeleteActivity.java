// Stand-in for the ad SDK download module's DownloadTaskDeleteActivity: an empty activity. Not the real SDK.
package com.ss.android.socialbase.appdownloader.view;

public class DownloadTaskDeleteActivity extends android.app.Activity {}
