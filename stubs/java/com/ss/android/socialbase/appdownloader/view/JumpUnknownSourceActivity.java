// Stand-in for the ad SDK download module's JumpUnknownSourceActivity: an empty activity. Not the real SDK.
package com.ss.android.socialbase.appdownloader.view;

public class JumpUnknownSourceActivity extends android.app.Activity {}
