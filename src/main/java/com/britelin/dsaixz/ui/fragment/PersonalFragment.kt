/*
 * Shows a profile screen with user details, two feed ads and a rewarded video that earns points.
 * initView fills the user views from UserSession and starts both feed ad loads. Each load builds
 * an AdSlot, creates new listeners and asks the ad SDK for ads. The load callback keeps the first
 * ad and renders it, and the render callback moves the ad's view into that ad's own container. The
 * points button loads a rewarded video that plays as soon as it loads; a valid reward sets
 * adCompleted, and onAdClose turns that into 20 points.
 */
package com.britelin.dsaixz.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseFragment
import com.britelin.dsaixz.databinding.FragmentPersonalBinding
import com.britelin.dsaixz.ui.activity.AboutActivity
import com.britelin.dsaixz.ui.activity.WebActivity
import com.britelin.dsaixz.utils.kt.startActivity

import util.DisplayUtils
import session.UserSession

class PersonalFragment : BaseFragment<FragmentPersonalBinding>() {

    /**
     * Both feed ad fields are set by their load callbacks and read by the show methods and render
     * callbacks. onDestroyView destroys them and sets them to null.
     */
    private var feedAd: TTFeedAd? = null
    private var secondFeedAd: TTFeedAd? = null
    /**
     * Set by both onRewardVideoAdLoad and onRewardVideoCached, so whichever of them runs last
     * decides which ad the field holds.
     */
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Carries one pending grant from onRewardArrived to onAdClose: a valid reward sets it, and a
     * grant clears it.
     */
    var adCompleted = false
    val logTag = "PersonalFragment-TAG"

    /**
     * These fields are rebuilt on every load call, so the show methods always attach the listeners
     * created for the latest request.
     */
    private var feedAdListener: TTAdNative.FeedAdListener? = null
    private var renderListener: MediationExpressRenderListener? = null
    private var secondFeedAdListener: TTAdNative.FeedAdListener? = null
    private var secondRenderListener: MediationExpressRenderListener? = null
    private var rewardVideoAdListener: TTAdNative.RewardVideoAdListener? = null
    private var rewardInteractionListener: TTRewardVideoAd.RewardAdInteractionListener? = null

    fun initFeedAdListeners() {
        feedAdListener = object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, message: String?) {
                Log.i(logTag, "onError code = $code msg = $message")
            }

            // Only list[0] is read because the slot asks for one ad. On a null or empty list the
            // field keeps its previous value, and showFeedAd still runs and decides from that
            // value.
            override fun onFeedAdLoad(list: MutableList<TTFeedAd>?) {
                Log.i(logTag, "onFeedAdLoad list.size = ${list?.size}")
                if (!list.isNullOrEmpty()) {
                    feedAd = list[0]
                }
                showFeedAd()
            }
        }

        renderListener = object : MediationExpressRenderListener {
            override fun onAdClick() {
                Log.i(logTag, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(logTag, "onAdShow")
            }

            override fun onRenderFail(view: View?, message: String?, code: Int) {
                Log.i(logTag, "onRenderFail")
            }

            // The ad's own adView is added, not the passed view. It is detached from any parent
            // first because addView throws when the child already has a parent.
            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(logTag, "onRenderSuccess")
                feedAd?.adView?.let {
                    DisplayUtils.removeFromParent(it)
                    binding.flContent.addView(it)
                }
            }
        }
    }

    fun initSecondFeedAdListeners() {
        secondFeedAdListener = object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, message: String?) {
                Log.i(logTag, "onError code = $code msg = $message")
            }

            // Same flow as the first feed ad, but it fills secondFeedAd and its view goes into
            // flContent2.
            override fun onFeedAdLoad(list: MutableList<TTFeedAd>?) {
                Log.i(logTag, "onFeedAdLoad list.size = ${list?.size}")
                if (!list.isNullOrEmpty()) {
                    secondFeedAd = list[0]
                }
                showSecondFeedAd()
            }
        }

        secondRenderListener = object : MediationExpressRenderListener {
            override fun onAdClick() {
                Log.i(logTag, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(logTag, "onAdShow")
            }

            override fun onRenderFail(view: View?, message: String?, code: Int) {
                Log.i(logTag, "onRenderFail")
            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(logTag, "onRenderSuccess")
                secondFeedAd?.adView?.let {
                    DisplayUtils.removeFromParent(it)
                    binding.flContent2.addView(it)
                }
            }
        }
    }

    fun initRewardVideoListeners() {
        rewardVideoAdListener = object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                Log.i(logTag, "onError code = $code msg = $message")
            }

            // The ad is shown as soon as it loads, so one tap on the points button both loads and
            // plays the video.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                Log.i(logTag, "onRewardVideoAdLoad")
                rewardVideoAd = ad
                showRewardVideoAd()
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardVideoCached() {
                Log.i(logTag, "onRewardVideoCached")
            }

            // This callback only stores the ad; playback starts from onRewardVideoAdLoad.
            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                Log.i(logTag, "onRewardVideoCached")
                rewardVideoAd = ad
            }
        }

        rewardInteractionListener = object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                Log.i(logTag, "onAdShow")
            }

            override fun onAdVideoBarClick() {
                Log.i(logTag, "onAdVideoBarClick")
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardVerify(
                verified: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                code: Int,
                message: String?
            ) {
            }

            // Only a valid reward sets the flag. An invalid reward leaves an earlier true value as
            // it is and does not clear it.
            override fun onRewardArrived(isValid: Boolean, rewardType: Int, extra: Bundle?) {
                Log.i(logTag, "onRewardArrived, extra: ${extra?.toString()}")
                if (isValid) adCompleted = true
            }

            override fun onSkippedVideo() {
                Log.i(logTag, "onSkippedVideo")
            }

            override fun onVideoComplete() {
                Log.i(logTag, "onVideoComplete")
            }

            override fun onVideoError() {
                Log.i(logTag, "onVideoError")
            }

            override fun onAdClose() {
                Log.i(logTag, "onAdClose   adCompleteState=$adCompleted")
                // Points are granted on close, not on reward arrival, and only after
                // onRewardArrived reported a valid reward; skipping, video errors and invalid
                // rewards never set the flag. Clearing it limits each valid reward to one grant.
                if (adCompleted) {
                    adCompleted = false
                    Log.e(logTag, "===================")
                    // Example: with 40 points, one valid reward followed by a close sets
                    // UserSession.points to 60 and shows 60 in tvPoints.
                    UserSession.points += 20
                    binding.tvPoints.text = UserSession.points.toString()
                    ToastUtils.showShort("成功获取20积分")
                }
            }
        }
    }

    /**
     * The old ad view is removed before the request. The accepted image size is the screen width
     * and 0, and the count of 1 matches the callback, which reads only list[0].
     */
    fun loadFeedAd() {
        binding.flContent.removeAllViews()
        val slot = AdSlot.Builder()
            .setCodeId("YOUR_FEED_AD_CODE_ID")
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()
        // initFeedAdListeners must run before loadFeedAd, because until then feedAdListener is
        // null and null would be passed as the listener.
        val manager: TTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        initFeedAdListeners()
        manager.loadFeedAd(slot, feedAdListener)
    }

    fun loadSecondFeedAd() {
        // Works like loadFeedAd but uses its own slot code id, its own listeners and flContent2.
        binding.flContent2.removeAllViews()
        val slot = AdSlot.Builder()
            .setCodeId("YOUR_SECOND_FEED_AD_CODE_ID")
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()
        val manager: TTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        initSecondFeedAdListeners()
        manager.loadFeedAd(slot, secondFeedAdListener)
    }

    /**
     * No container is cleared here. The slot asks for vertical orientation, and a new TTAdNative
     * and new listeners are made for each tap.
     */
    fun loadRewardVideoAd() {
        val slot = AdSlot.Builder()
            .setCodeId("YOUR_REWARD_VIDEO_AD_CODE_ID")
            .setOrientation(TTAdConstant.VERTICAL)
            .build()
        val manager: TTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        initRewardVideoListeners()
        manager.loadRewardVideoAd(slot, rewardVideoAdListener)
    }

    /**
     * The dislike callback and render listener are attached before render(), so render results
     * reach renderListener. With no ad the method only logs and returns.
     */
    private fun showFeedAd() {
        when {
            feedAd == null -> {
                Log.i(logTag, "请先加载广告或等待广告加载完毕后再调用show方法")
                return
            }
            else -> {
                feedAd?.setDislikeCallback(activity, FirstDislikeCallback())
                feedAd?.setExpressRenderListener(renderListener)
                feedAd?.render()
            }
        }
    }

    /**
     * Mirrors showFeedAd for the second ad, using SecondDislikeCallback and secondRenderListener.
     */
    private fun showSecondFeedAd() {
        when {
            secondFeedAd == null -> {
                Log.i(logTag, "请先加载广告或等待广告加载完毕后再调用show方法")
                return
            }
            else -> {
                secondFeedAd?.setDislikeCallback(activity, SecondDislikeCallback())
                secondFeedAd?.setExpressRenderListener(secondRenderListener)
                secondFeedAd?.render()
            }
        }
    }

    /**
     * The video is shown only when an ad is present and its mediation manager reports ready. If it
     * is not ready, nothing is shown and nothing retries until the user taps again.
     */
    private fun showRewardVideoAd() {
        if (rewardVideoAd == null) Log.i(logTag, "请先加载广告或等待广告加载完毕后再调用show方法")
        if (rewardVideoAd != null && rewardVideoAd?.mediationManager?.isReady == true) {
            rewardVideoAd?.setRewardAdInteractionListener(rewardInteractionListener)
            // The context is cast to Activity, so the fragment must be attached to an Activity
            // host when the ad loads.
            rewardVideoAd?.showRewardVideoAd(context as Activity?)
        }
    }

    /**
     * User info and click handlers are bound first, then both feed ad requests go out one after
     * the other.
     */
    override fun initView() {
        bindUserInfo()
        loadFeedAd()
        loadSecondFeedAd()
    }

    /**
     * Each call returns a new callback tied to this fragment's binding.
     */
    fun createFirstDislikeCallback(): TTAdDislike.DislikeInteractionCallback = FirstDislikeCallback()

    fun createSecondDislikeCallback(): TTAdDislike.DislikeInteractionCallback = SecondDislikeCallback()

    /**
     * It is an inner class so onSelected can reach binding. Choosing a dislike reason empties the
     * first container, and onShow and onCancel do nothing.
     */
    inner class FirstDislikeCallback : TTAdDislike.DislikeInteractionCallback {
        override fun onSelected(position: Int, reason: String, enforce: Boolean) {
            binding.flContent.removeAllViews()
        }

        override fun onShow() {}
        override fun onCancel() {}
    }

    /**
     * Same as FirstDislikeCallback, but it clears flContent2.
     */
    inner class SecondDislikeCallback : TTAdDislike.DislikeInteractionCallback {
        override fun onSelected(position: Int, reason: String, enforce: Boolean) {
            binding.flContent2.removeAllViews()
        }

        override fun onShow() {}

        override fun onCancel() {}
    }

    /**
     * If onDestroyView has already set feedAd to null, the null check turns this into a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (feedAd != null) feedAd?.destroy()
    }

    /**
     * Setting both fields to null after destroy means a late render callback finds no ad and adds
     * no view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (feedAd != null) feedAd?.destroy()
        if (secondFeedAd != null) secondFeedAd?.destroy()
        feedAd = null
        secondFeedAd = null
    }

    /**
     * Keeps at most the first 8 characters, and null gives an empty string. Example: "abcdefghij"
     * becomes "abcdefgh".
     */
    fun truncate(str: String?): String {
        return str?.take(8) ?: ""
    }

    fun bindUserInfo() {
        // circleCrop makes Glide draw the bundled avatar image as a circle.
        Glide.with(this).load(R.mipmap.C).circleCrop().into(binding.ivUserIcon)
        binding.tvAbout.setOnClickListener {
            startActivity(AboutActivity::class.java)
        }
        // Both document links open WebActivity with a "title" extra taken from string resources
        // and a fixed "url" extra.
        binding.tvPrivacyPolicy.setOnClickListener {
            startActivity(
                Intent(context, WebActivity::class.java).putExtra("title", getString(R.string.M))
                    .putExtra("url", "https://app.example/html/privacy_policy.html")
            )
        }
        binding.tvUserAgreement.setOnClickListener {
            startActivity(
                Intent(context, WebActivity::class.java).putExtra("title", getString(R.string.c0))
                    .putExtra("url", "https://app.example/html/user_agreement.html")
            )
        }

        // Name and id come from UserSession, cut by truncate. A null nickname shows only the fixed
        // prefix.
        binding.tvUserName.text = "游客" + truncate(UserSession.nickName)
        binding.tvUserId.text = "Id: ${truncate(UserSession.userId)}"
        binding.tvPoints.text = UserSession.points.toString()
        // Each tap starts a new rewarded video load with new listeners, and points are then
        // granted through rewardInteractionListener.
        binding.tvGetPoints.setOnClickListener {
            loadRewardVideoAd()
        }
    }
}
