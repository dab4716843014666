/*
 * Shows a text answer, either passed in directly or produced from a prompt, and loads two ads
 * around it. When generating, a start request is sent, then a polling coroutine appends the
 * growing answer to the screen five characters at a time until an end marker appears, and finally
 * saves the result under the intent's dbId. The feed ad and the full-screen video ad each follow
 * the same order: create listeners, load, store the loaded ad in a field, then render or show it
 * from the load callback. The stored ads are destroyed in onDestroy.
 */
package com.britelin.dsaixz.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivityResultBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient
import service.LoginApi
import unnamed.DbHelper
import util.DisplayUtils

class ResultActivity : BaseActivity<ActivityResultBinding>() {
    val tag: String = "ResultActivity-TAG"
    /**
     * Listeners are rebuilt by the create methods just before each load, and feedAd is written by
     * onFeedAdLoad and read by renderFeedAd, onRenderSuccess and onDestroy.
     */
    private var feedAdListener: TTAdNative.FeedAdListener? = null
    private var renderListener: MediationExpressRenderListener? = null
    private var feedAd: TTFeedAd? = null

    private var fullScreenVideoAd: TTFullScreenVideoAd? = null
    private var fullScreenVideoAdListener: TTAdNative.FullScreenVideoAdListener? = null
    private var fullScreenVideoAdInteractionListener :TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? = null

    private fun onCopyClick(view: View) {
        try {
            // Any exception from the clipboard service or setPrimaryClip is caught and shown as
            // the copy_failed toast instead.
            val cm = context.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val mClipData = ClipData.newPlainText("label", binding.tvResult.text)
            cm.setPrimaryClip(mClipData)
            ToastUtils.showShort(R.string.copy_success)
        } catch (e: java.lang.Exception) {
            ToastUtils.showShort(R.string.copy_failed)
        }
    }

    inner class DislikeCallback : TTAdDislike.DislikeInteractionCallback {
        /**
         * Choosing any dislike reason clears flContent, which removes the feed ad view added in
         * onRenderSuccess.
         */
        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            binding.flContent.removeAllViews()
        }

        override fun onCancel() {
        }

        override fun onShow() {
        }
    }

    /**
     * Views are populated first so the answer request starts at once; both ad loads then run on
     * their own callbacks and do not wait for the answer.
     */
    override fun initView() {
        populateViews()
        loadFeedAd()
        loadFullScreenVideoAd()
    }

    private fun populateViews() {
        // A model of 0, which is also the default when the extra is missing, shows the passed
        // result at once; any other value generates from the prompt. If the prompt is null, no
        // request is made and visibility stays as the layout sets it.
        val model = intent.getIntExtra("model", 0)

        binding.tvTitle.text = intent.getStringExtra("title")

        if (model == 0) {
            binding.tvResult.text = intent.getStringExtra("result")
            binding.tvTips.visibility = android.view.View.GONE
            binding.loadingImageView.visibility = android.view.View.GONE
            binding.tvCopy.visibility = android.view.View.VISIBLE
            binding.tvTips2.visibility = android.view.View.VISIBLE

        } else {
            val prompt = intent.getStringExtra("prompt")
            if (prompt != null) {
                binding.tvCopy.visibility = android.view.View.GONE
                binding.tvTips2.visibility = android.view.View.GONE
                binding.tvTips.visibility = android.view.View.VISIBLE
                binding.loadingImageView.visibility = android.view.View.VISIBLE

                Glide.with(this).asGif().load(R.mipmap.loading).into(binding.loadingImageView)

                performAnswerStart(prompt)
            }

        }
        // The listener is attached in both modes, but in generation mode the copy button stays
        // hidden until performAnswerGet finishes.
        binding.tvCopy.setOnClickListener { view ->
            onCopyClick(view)
        }

    }

    /**
     * Each read of this property builds a new DislikeCallback.
     */
    val dislikeCallback: TTAdDislike.DislikeInteractionCallback
        get() = DislikeCallback()

    private fun loadFeedAd() {
        // Clearing first keeps an earlier ad view from staying in the container.
        binding.flContent.removeAllViews()
        // One ad is requested, so onFeedAdLoad only ever uses the first list entry.
        val adSlot: AdSlot = AdSlot.Builder()
            .setCodeId("103132513") //广告位id
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()

        val mTTAdNative: TTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        // Must run before loadFeedAd, otherwise a null listener would be passed and no callback
        // would reach renderFeedAd.
        createFeedAdListeners()

        mTTAdNative.loadFeedAd(adSlot, feedAdListener)
    }

    private fun loadFullScreenVideoAd() {
        val adSlot: AdSlot = AdSlot.Builder()
            .setCodeId("103115779")
            .setOrientation(TTAdConstant.VERTICAL)
            .build()
        val adNative = TTAdSdk.getAdManager().createAdNative(this)
        // As with the feed ad, the listener field has to be set before it is handed to the load
        // call.
        createFullScreenVideoListeners()
        adNative.loadFullScreenVideoAd(adSlot, fullScreenVideoAdListener)
    }

    private fun performAnswerGet() {
        lifecycleScope.launch {
            var displayedText = ""
            var answerContent = ""
            var stopFlag = false

            try {
                // The first fetch is done before the loop so that each pass can judge a response
                // before it asks for the next one.
                var apiResponse = withContext(Dispatchers.IO) {
                    ApiClient.loginApi.fetchAnswer()
                }

                while (true) {
                    // Any msg other than "success" replaces the text with the error message and
                    // ends polling without draining.
                    if (apiResponse.msg == "success") {
                        // The marker is checked before it is stripped. Its presence lets this pass
                        // finish and then stops the loop.
                        if (apiResponse.data.text.contains("|--ocne_end--|")) stopFlag = true

                        answerContent = apiResponse.data.text.replace("|--ocne_end--|","")
                        // At most five new characters are added per poll. For example,
                        // displayedText "" and answerContent "Hello world" gives "Hello"; the next
                        // poll with "Hello world!" adds " worl".
                        displayedText += answerContent.substring(displayedText.length).take(5)
                        withContext(Dispatchers.Main) {
                            binding.tvResult.text = displayedText
                        }
                    } else {
                        answerContent = "网络出错，请重试"
                        displayedText = answerContent
                        withContext(Dispatchers.Main) {
                            binding.tvResult.text = answerContent
                        }
                        break
                    }

                    // Together the two delays leave 700 ms between polls.
                    delay(200)
                    // 每次请求后稍微停顿一下
                    delay(500)

                    if (stopFlag) {
                        break
                    }

                    apiResponse = withContext(Dispatchers.IO) {
                        ApiClient.loginApi.fetchAnswer()
                    }
                }
            } catch (e: Exception) {
                LogUtils.error("e = ",e,tag)
                Log.e(tag, "请求失败: ${e.message}")
                // On an exception the error text becomes answerContent, so it is what gets
                // displayed and then saved below.
                answerContent = "网络出错，请重试"
                displayedText = answerContent
                withContext(Dispatchers.Main) {
                    binding.tvResult.text = answerContent
                }
            }
            // Drains whatever the polls did not show yet, five characters every 200 ms. For
            // example, 12 characters left take three passes: 5, 5, then 2.
            while (displayedText.length < answerContent.length) {
                // 算出下一组要展示给UI的数据片段
                displayedText += answerContent.substring(displayedText.length).take(5)
                // 将新的字符串数据更新到UI上
                withContext(Dispatchers.Main) {
                    binding.tvResult.text = displayedText
                }

                delay(200)
            }
            // The launch runs on lifecycleScope's main dispatcher, so the views can be changed
            // here directly.
            binding.tvTips.visibility = android.view.View.GONE
            binding.loadingImageView.visibility = android.view.View.GONE
            binding.tvCopy.visibility = android.view.View.VISIBLE
            binding.tvTips2.visibility = android.view.View.VISIBLE

            // Without a dbId extra the answer is saved under id 1.
            val dbId = intent.getLongExtra("dbId",1)
            DbHelper(context).saveAnswer(dbId,answerContent)
        }
    }

    private fun performAnswerStart(prompt:String) {
        lifecycleScope.launch {
            try {
                val dict = mapOf("msg_type" to "text", "text" to prompt)
                // The prompt is wrapped as a text message with empty refs and the fixed model
                // string.
                val apiRequest = LoginApi.RequestBody(content = dict, refs="" ,"ernie-speed")
                val response = withContext(Dispatchers.IO) {
                    ApiClient.loginApi.startAnswer(apiRequest)
                }

                // Polling starts only on success. On failure or an exception, the error text
                // takes the place of the loading image and tips.
                if (response.msg == "success") {
                    // performAnswerGet launches its own coroutine, and the return skips the error
                    // UI below.
                    performAnswerGet()
                    return@launch
                }
            } catch (e: Exception) {
                LogUtils.error("e = ",e,tag)
                Log.e(tag, "请求失败: ${e.message}")
            }
            // Reached on a non-success msg or an exception. The copy button and tips2 stay hidden,
            // so the error text cannot be copied.
            binding.tvResult.text = "网络出错，请重试"
            binding.tvTips.visibility = android.view.View.GONE
            binding.loadingImageView.visibility = android.view.View.GONE
        }
    }

    /**
     * 模板渲染广告（信息流广告）
     */
    private fun renderFeedAd() {
        // A local copy lets the null check smart-cast the mutable property.
        val ad = feedAd

        if (ad == null) {
            Log.i(tag, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }
        ad.setDislikeCallback(activity, dislikeCallback)
        ad.setExpressRenderListener(renderListener)
        // The outcome of render arrives through renderListener, whose onRenderSuccess puts the ad
        // view on screen.
        ad.render()
    }

    /**
     * 展示全屏视频广告
     */
    private fun showFullScreenVideo() {
        // This only logs. The null check below is what actually prevents the show call.
        if (fullScreenVideoAd == null) {
            Log.i(tag, "请先加载广告或等待广告加载完毕后再调用show方法")
        }

        val ad = fullScreenVideoAd
        if (ad != null) {
            // If the ad is not ready, it is not shown and nothing here retries.
            if (!ad.mediationManager.isReady) {
                Log.i(tag,"video is not ready")
            } else {
                ad.setFullScreenVideoAdInteractionListener(fullScreenVideoAdInteractionListener)
                ad.showFullScreenVideoAd(this)
            }
        }
    }


    private fun createFullScreenVideoListeners() {
        fullScreenVideoAdListener =
            object : TTAdNative.FullScreenVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    Log.i(tag, "onError code = $code msg = $message")

                }

                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                    Log.i(tag, "onFullScreenVideoAdLoad")
                    // The ad is shown as soon as the load callback fires, without waiting for the
                    // cached callback.
                    fullScreenVideoAd = ad
                    showFullScreenVideo()
                }

                @Deprecated("Deprecated in Java",
                    ReplaceWith("Log.i(TAG, \"onFullScreenVideoCached\")", "android.util.Log")
                )
                override fun onFullScreenVideoCached() {
                    Log.i(tag, "onFullScreenVideoCached")
                }

                override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                    Log.i(tag, "onFullScreenVideoCached")
                    // The cached callback only refreshes the stored ad and does not show it a
                    // second time.
                    fullScreenVideoAd = ad
                }
            }

        fullScreenVideoAdInteractionListener =
            object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    Log.e(tag, "onAdShow")
                }

                override fun onAdVideoBarClick() {
                    Log.e(tag, "onAdVideoBarClick")
                }

                override fun onAdClose() {
                    Log.e(tag, "onAdClose")
                }

                override fun onVideoComplete() {
                    Log.e(tag, "onVideoComplete")
                }

                override fun onSkippedVideo() {
                    Log.e(tag, "onSkippedVideo")
                }
            }
    }

    private fun createFeedAdListeners() {
        feedAdListener =
            object : TTAdNative.FeedAdListener {
                override fun onError(code: Int, message: String?) {
                    Log.i(tag, "onError code = $code msg = $message")
                }

                override fun onFeedAdLoad(list: MutableList<TTFeedAd>?) {
                    Log.i(tag, "onFeedAdLoad list.size = ${list?.size}")
                    // A null or empty list leaves feedAd unchanged, and renderFeedAd then logs and
                    // returns if it is still null.
                    if (list != null) {
                        if (!list.isEmpty()) {
                            feedAd = list[0]
                        }
                    }
                    renderFeedAd()
                }
            }

        renderListener = object : MediationExpressRenderListener {
            override fun onAdClick() {
                Log.i(tag, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(tag, "onAdShow")
            }

            override fun onRenderFail(
                view: View?,
                msg: String?,
                code: Int
            ) {
                Log.i(tag, "onRenderFail")
            }

            override fun onRenderSuccess(
                view: View?,
                width: Float,
                height: Float,
                isExpress: Boolean
            ) {
                Log.i(tag, "onRenderSuccess")

                val ad = feedAd
                if (ad != null) {
                    val adView = ad.adView
                    if (adView != null) {
                        //保证adView之前没有父容器
                        DisplayUtils.removeFromParent(adView)
                        // addView throws IllegalStateException if the view still has a parent,
                        // which is why it is detached just above.
                        binding.flContent.addView(adView)
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        // The polling coroutines end with lifecycleScope; only the two SDK ads need explicit
        // cleanup here.
        super.onDestroy()
        if (feedAd != null) {
            feedAd!!.destroy()
        }

        fullScreenVideoAd?.mediationManager?.destroy()
    }
}
