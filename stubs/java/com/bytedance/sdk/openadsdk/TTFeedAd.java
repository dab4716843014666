// Stand-in for the ad SDK's TTFeedAd: renders a plain "广告" block with a close mark. Not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;

/**
 * Builds its view locally on first getAdView and reuses it; render hands TTAdNative.post a task
 * that reports success with width -1 and the 60dp height, where the real SDK renders a fetched ad.
 */
public class TTFeedAd {
    private final Context context;
    private View adView;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private MediationExpressRenderListener renderListener;

    TTFeedAd(Context context) { this.context = context; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) { dislikeCallback = callback; }

    public void setExpressRenderListener(MediationExpressRenderListener listener) { renderListener = listener; }

    public void render() {
        TTAdNative.post(() -> {
            View view = getAdView();
            if (renderListener != null) renderListener.onRenderSuccess(view, -1, view.getLayoutParams().height, true);
        }, 0);
    }

    public View getAdView() {
        if (adView == null) {
            float dp = context.getResources().getDisplayMetrics().density;
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(Color.parseColor("#F2F2F2"));
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * dp)));
            TextView label = new TextView(context);
            label.setText("广告");
            label.setTextColor(Color.parseColor("#333333"));
            label.setGravity(Gravity.CENTER);
            root.addView(label, new FrameLayout.LayoutParams(-1, -1));
            TextView close = new TextView(context);
            close.setText("×");
            close.setTextColor(Color.parseColor("#666666"));
            close.setTextSize(18);
            close.setPadding((int) (8 * dp), 0, (int) (8 * dp), 0);
            close.setOnClickListener(v -> {
                if (dislikeCallback == null) return;
                dislikeCallback.onShow();
                dislikeCallback.onSelected(0, "不感兴趣", false);
            });
            root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            adView = root;
        }
        return adView;
    }

    public void destroy() {
        dislikeCallback = null;
        renderListener = null;
    }
}
