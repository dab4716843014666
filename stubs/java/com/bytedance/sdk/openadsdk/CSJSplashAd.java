// Stand-in for the ad SDK's CSJSplashAd: a full-size "广告" view that closes itself after a countdown. Not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class CSJSplashAd {
    private final Context context;
    private final MediationBaseManager manager = new MediationBaseManager();
    private View splashView;

    CSJSplashAd(Context context) { this.context = context; }

    public MediationBaseManager getMediationManager() { return manager; }

    public View getSplashView() {
        if (splashView == null) {
            TextView view = new TextView(context);
            view.setText("广告");
            view.setTextColor(Color.parseColor("#333333"));
            view.setBackgroundColor(Color.parseColor("#F2F2F2"));
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            splashView = view;
        }
        return splashView;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        if (listener == null) return;
        // Show and, 3000 ms later, close fire whatever is on screen, and onSplashAdClick never
        // fires; the real SDK reports the ad's actual display, taps and closing.
        TTAdNative.post(() -> listener.onSplashAdShow(this), 0);
        TTAdNative.post(() -> listener.onSplashAdClose(this, 1), 3000);
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
