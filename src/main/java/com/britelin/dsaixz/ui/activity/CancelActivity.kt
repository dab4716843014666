/*
 * Runs a screen where the signed-in user requests a verification code for the stored phone number,
 * types it in, and submits a request to unbind the phone. If the response msg is "success", it
 * clears the session and closes the app's task. initView wires the buttons and starts three
 * separate ad loads: two feed ads rendered into flContent and flContent2, and a full-screen video
 * shown as soon as it loads. Each ad path builds its listeners, starts the load, stores the ad in
 * the load callback and calls its show method, whose render callback inserts the ad view. Network
 * calls run on the IO dispatcher inside lifecycleScope and report back through a modal dialog.
 */
package com.britelin.dsaixz.ui.activity

import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivityCancelBinding
import com.britelin.dsaixz.utils.kt.startActivity
import session.UserSession
import util.DisplayUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient
import session.SessionCleaner

class CancelActivity : BaseActivity<ActivityCancelBinding>() {

    /**
     * Every log line in this activity, for ads and network calls alike, uses this tag.
     */
    private val tag = "BindPhoneActivity-TAG"
    // 倒计时相关变量，防止重复点击
    private var canSendCode = true
    /**
     * The timer is kept so onDestroy can cancel it; otherwise its ticks would go on writing to
     * tvSend after the screen is gone.
     */
    private var sendCodeTimer: CountDownTimer? = null


    /**
     * The in-memory UserSession fields are reset first, then SessionCleaner clears what it holds
     * for this context, and only then does finishAffinity close this activity and the ones below
     * it in the task.
     */
    fun logoutAndExit() {
        UserSession.userId = ""
        UserSession.setToken("")
        UserSession.userLevel = 20
        UserSession.userVip = false

        SessionCleaner(context).clear()

        // 退出应用
        finishAffinity()
    }
    fun bindClickListeners() {
        // canSendCode is cleared before the 60-second countdown starts, so further taps do nothing
        // until SendCodeTimer.onFinish sets it back; a failed request does not unlock the button
        // early.
        mBinding.tvSend.setOnClickListener {
            if (canSendCode) {
                canSendCode = false
                startCountdown(60000)

                checkPhoneStatus(UserSession.phone.toString())
            }
        }

        mBinding.tvSubmit.setOnClickListener {
            // The only check made here is that the code is non-empty; whether it is correct is up
            // to the server's reply in unbindPhone.
            if (mBinding.edCode2.text.isNotEmpty()) {
               unbindPhone()
            } else {
                showDialog("请填写正确的验证码")
            }
        }
        // This activity is finished after MainActivity starts, so Back will not return to it.
        mBinding.tvBack.setOnClickListener {
            startActivity<MainActivity>()
            finish()
        }
    }


    /**
     * Set by either onFullScreenVideoAdLoad or onFullScreenVideoCached(ad); read by
     * showFullScreenVideoAd and released in onDestroy.
     */
    private var fullScreenVideoAd: TTFullScreenVideoAd? = null

    // 监听器（成员变量，可空类型）
    private var fullScreenVideoAdListener: TTAdNative.FullScreenVideoAdListener? = null
    private var fullScreenVideoInteractionListener: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? = null

    /**
     * loadFullScreenVideoAd calls this right before loading, because both listener fields start as
     * null.
     */
    private fun initFullScreenVideoListeners() {
        fullScreenVideoAdListener = object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, msg: String?) {
                Log.i(tag, "onError code = $code msg = $msg")
            }

            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                Log.i(tag, "onFullScreenVideoAdLoad")
                fullScreenVideoAd = ad
                // The ad is shown as soon as it is delivered; if mediation reports it is not ready
                // yet, showFullScreenVideoAd only logs and nothing retries.
                showFullScreenVideoAd() // 加载完成后直接展示
            }

            @Deprecated("Deprecated in Java", ReplaceWith("Log.i(TAG, \"onFullScreenVideoCached\")", "android.util.Log"))
            override fun onFullScreenVideoCached() {
                Log.i(tag, "onFullScreenVideoCached")
            }

            // The cached callback only replaces the stored ad; it does not call show again.
            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                Log.i(tag, "onFullScreenVideoCached")
                fullScreenVideoAd = ad
            }
        }

        // Every callback here only logs, so closing, skipping or finishing the video leaves the
        // screen state unchanged.
        fullScreenVideoInteractionListener = object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            override fun onAdClose() {
                Log.e(tag, "onAdClose")
            }

            override fun onAdShow() {
                Log.e(tag, "onAdShow")
            }

            override fun onAdVideoBarClick() {
                Log.e(tag, "onAdVideoBarClick")
            }

            override fun onSkippedVideo() {
                Log.e(tag, "onSkippedVideo")
            }

            override fun onVideoComplete() {
                Log.e(tag, "onVideoComplete")
            }
        }
    }

    /**
     * The three fields below serve the first feed slot (flContent); the feed2 fields mirror them
     * for flContent2.
     */
    private var feedAd: TTFeedAd? = null
    private var feedAdListener: TTAdNative.FeedAdListener? = null
    private var feedRenderListener: MediationExpressRenderListener? = null

    private var feed2Ad: TTFeedAd? = null
    private var feed2AdListener: TTAdNative.FeedAdListener? = null
    private var feed2RenderListener: MediationExpressRenderListener? = null

    fun initFeedAdListeners() {
        feedAdListener = object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, msg: String?) {
                Log.i(tag, "onError code = $code msg = $msg")
            }

            override fun onFeedAdLoad(list: MutableList<TTFeedAd>?) {
                Log.i(tag, "onFeedAdLoad list.size = ${list?.size}")
                // setAdCount(1) asks for one ad, and only the first item is used. On a null or
                // empty list feedAd keeps its earlier value (null on first load), and showFeedAd
                // then logs and returns.
                if (list != null && list.size > 0) {
                    feedAd = list[0]
                }
                showFeedAd()
            }
        }

        feedRenderListener = object : MediationExpressRenderListener {
            override fun onAdClick() {
                Log.i(tag, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(tag, "onAdShow")
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.i(tag, "onRenderFail")
            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(tag, "onRenderSuccess")
                // The view parameter is ignored; the ad's own adView is detached from any old
                // parent before it is added, since Android rejects adding a View that already has
                // a parent.
                feedAd?.adView?.let { adView ->
                    DisplayUtils.removeFromParent(adView)
                    mBinding.flContent.addView(adView)
                }
            }
        }
    }

    /**
     * Mirrors initFeedAdListeners, but stores into feed2Ad and attaches the rendered view to
     * flContent2.
     */
    fun initFeed2AdListeners() {
        feed2AdListener = object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, msg: String?) {
                Log.i(tag, "onError code = $code msg = $msg")
            }

            override fun onFeedAdLoad(list: MutableList<TTFeedAd>?) {
                Log.i(tag, "onFeedAdLoad list.size = ${list?.size}")
                if (list != null && list.size > 0) {
                    feed2Ad = list[0]
                }
                showFeed2Ad()
            }
        }

        feed2RenderListener = object : MediationExpressRenderListener {
            override fun onAdClick() {
                Log.i(tag, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(tag, "onAdShow")
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.i(tag, "onRenderFail")
            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(tag, "onRenderSuccess")
                feed2Ad?.adView?.let { adView ->
                    DisplayUtils.removeFromParent(adView)
                    mBinding.flContent2.addView(adView)
                }
            }
        }
    }

    fun loadFeedAd() {
        // The container is emptied first so a reload does not stack a second ad under the first;
        // the slot asks for images as wide as the screen, with height 0.
        mBinding.flContent.removeAllViews()
        val adSlot = AdSlot.Builder()
            .setCodeId("your_feed_ad_code_id") // 穿山甲广告位 ID
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()
        val mTTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        // The listener must exist before the load call, since loadFeedAd receives the field as it
        // is at that moment.
        initFeedAdListeners()
        mTTAdNative.loadFeedAd(adSlot, feedAdListener)
    }

    fun loadFeed2Ad() {
        mBinding.flContent2.removeAllViews()
        val adSlot = AdSlot.Builder()
            .setCodeId("your_feed2_ad_code_id") // 穿山甲广告位 ID
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()
        val mTTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        initFeed2AdListeners()
        mTTAdNative.loadFeedAd(adSlot, feed2AdListener)
    }


    private fun loadFullScreenVideoAd() {
        val adSlot = AdSlot.Builder()
            .setCodeId("your_full_screen_video_code_id") // 穿山甲广告位 ID
            .setOrientation(TTAdConstant.VERTICAL) // 1是竖屏，2是横屏，TTAdConstant.VERTICAL是竖屏，TTAdConstant.HORIZONTAL是横屏
            .build()
        // Unlike the feed loaders, this uses the activity itself rather than context to create the
        // ad native instance.
        val mTTAdNative = TTAdSdk.getAdManager().createAdNative(this)
        initFullScreenVideoListeners()
        mTTAdNative.loadFullScreenVideoAd(adSlot, fullScreenVideoAdListener)
    }
    /**
     * Removes the first feed container's views and records the current time in
     * UserSession.feedAdClosedTime.
     */
    private class ContentDislikeCallback(private val activity: CancelActivity) : TTAdDislike.DislikeInteractionCallback {
        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            // 点击头部移除
            activity.mBinding.flContent.removeAllViews()
            UserSession.feedAdClosedTime=System.currentTimeMillis()
        }

        /**
         * Cancelling or showing the dislike dialog leaves the ad and the stored time untouched.
         */
        override fun onCancel() {
        }

        override fun onShow() {
        }
    }
    /**
     * Same as ContentDislikeCallback, but for flContent2 and UserSession.feedAd2ClosedTime.
     */
    private class Content2DislikeCallback(private val activity: CancelActivity) : TTAdDislike.DislikeInteractionCallback {
        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            // 点击头部移除
            activity.mBinding.flContent2.removeAllViews()
            UserSession.feedAd2ClosedTime=System.currentTimeMillis()
        }

        override fun onCancel() {
        }

        override fun onShow() {

        }
    }

    /**
     * Each call returns a new callback bound to this activity; showFeedAd builds its own instance
     * directly instead of calling this.
     */
    fun createContentDislikeCallback(): TTAdDislike.DislikeInteractionCallback {
        return ContentDislikeCallback(this)
    }

    fun createContent2DislikeCallback(): TTAdDislike.DislikeInteractionCallback {
        return Content2DislikeCallback(this)
    }

    /**
     * The entered code is posted under the key "code". Only an exact msg of "success" logs out;
     * any other reply shows its tip, and any exception shows a generic network error dialog.
     */
    fun unbindPhone() {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.loginApi.unbindPhone(mapOf("code" to mBinding.edCode2.text.toString()))
                }

                // 成功响应处理
                if (response.msg == "success") {
                    logoutAndExit() // 退出应用
                } else {
                    // 失败响应处理
                    showDialog(response.tip)
                }
            } catch (e: Exception) {
                Log.e(tag, "e = ${e}")
                // 网络错误或异常处理
                Log.e(tag, "请求失败: ${e.message}")
                showDialog("网络出错，请重试")
            }
        }
    }

    // 接口调用
    fun checkPhoneStatus(phone: String) {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.loginApi.checkPhoneStatus(mapOf("phone" to phone))
                }

                Log.e(tag, "response="+response)
                showDialog(response.tip)
            } catch (e: Exception) {
                Log.e(tag, "e = ${e}")
                // 网络错误或异常处理
                Log.e(tag, "请求失败: ${e.message}")
                showDialog("网络出错，请重试")
            }
        }
    }


    private fun showFeedAd() {
        if (feedAd == null) {
            Log.i(tag, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }

        // The dislike callback and then the render listener are set before render(), so the
        // rendered view reaches flContent through onRenderSuccess.
        feedAd?.setDislikeCallback(activity, ContentDislikeCallback(this))

        feedAd?.apply {
            setExpressRenderListener(feedRenderListener)
            render()
        }
    }
    private fun showFullScreenVideoAd() {
        // A null ad is only logged here; the let block below skips it.
        if (fullScreenVideoAd == null) {
            Log.i(tag, "请先加载广告或等待广告加载完毕后再调用show方法")
        }
        fullScreenVideoAd?.let { ad ->
            if (ad.mediationManager.isReady) {
                ad.setFullScreenVideoAdInteractionListener(fullScreenVideoInteractionListener)

                ad.showFullScreenVideoAd(this)
            } else {
                Log.i(tag, "video is not ready")
            }
        }
    }


    /**
     * The dialog cannot be dismissed by Back or an outside tap; the confirm button only closes it.
     */
    fun showDialog(message: String, title: String = "提示") {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("确认") { _, _ -> }
        builder.show()
    }

    // 倒计时实现
    fun startCountdown(millis: Long) {
        // start() returns the timer itself, so the stored reference is the running one; each call
        // makes a new timer, and canSendCode keeps a second one from starting.
        sendCodeTimer = SendCodeTimer(millis, this).start()
    }

    private class SendCodeTimer(
        millis: Long,
        private val activity: CancelActivity
    ) : CountDownTimer(millis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Whole seconds are shown by integer division, e.g. 59,400 ms remaining becomes "59".
            activity.mBinding.tvSend.text = (millisUntilFinished / 1000).toString()
        }

        /**
         * At the end the label goes back to the send text and sending is allowed again.
         */
        override fun onFinish() {
            activity.mBinding.tvSend.text = "发送"
            activity.canSendCode = true
        }
    }
    /**
     * Mirrors showFeedAd for the second slot, with Content2DislikeCallback and
     * feed2RenderListener.
     */
    fun showFeed2Ad() {
        if (feed2Ad == null) {
            Log.i(tag, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }

        feed2Ad?.setDislikeCallback(activity, Content2DislikeCallback(this))

        feed2Ad?.apply {
            setExpressRenderListener(feed2RenderListener)
            render()
        }
    }
    /**
     * Click handling is wired first; the three ad loads then run independently, each finishing
     * asynchronously in its own callback.
     */
    override fun initView() {
        bindClickListeners()
        loadFeedAd()
        loadFeed2Ad()
        loadFullScreenVideoAd()
    }

    /**
     * Stops the send-code countdown and releases both feed ads and the video ad's mediation
     * resources. Any of them may still be null if it never started or loaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        sendCodeTimer?.cancel()
        feedAd?.destroy()
        feed2Ad?.destroy()
        // The full-screen ad is released through its mediation manager, not through a destroy call
        // on the ad itself.
        fullScreenVideoAd?.mediationManager?.destroy()

    }
}
