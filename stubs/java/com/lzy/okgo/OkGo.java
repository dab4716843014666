// Stand-in for the OkGo HTTP library's OkGo: keeps the settings the app makes. Not the real library.
package com.lzy.okgo;

import android.app.Application;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private Application app;
    private int retryCount;

    public static OkGo getInstance() { return INSTANCE; }

    public OkGo setRetryCount(int retryCount) { this.retryCount = retryCount; return this; }

    public OkGo init(Application app) { this.app = app; return this; }
}
