// Stand-in for the analytics SDK's UMConfigure: remembers that it was set up, sends nothing. Not the real SDK.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static boolean preInited, inited;

    public static void preInit(Context context, String appKey, String channel) { preInited = true; }

    public static void init(Context context, int deviceType, String pushSecret) { inited = true; }
}
