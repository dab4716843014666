/*
 * Lists up to ten saved records from DbHelper and fetches two feed ads from the TTAdSdk ad SDK
 * into two separate containers. initView fills the list first, showing the empty-state hint when
 * no record holds a data map, then starts both ad loads. Each ad runs the same chain: load builds
 * an AdSlot and fresh listeners, the load callback keeps the first ad and calls show, and show
 * attaches the dislike and render listeners and renders. A successful render moves the ad view
 * into flContent or flContent2. onDestroyView destroys both ads and clears their fields.
 */
package com.britelin.dsaixz.ui.fragment

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.britelin.dsaixz.base.BaseFragment
import com.britelin.dsaixz.databinding.FragmentHistoryBinding
import com.britelin.dsaixz.ui.activity.ResultActivity
import unnamed.DbHelper
import unnamed.SectionAdapter
import util.DisplayUtils

class HistoryFragment : BaseFragment<FragmentHistoryBinding>() {
    // 穿山甲广告相关
    private var feedListener: TTAdNative.FeedAdListener? = null
    /**
     * Holds the first ad from the latest load; it is set in the load callback and read by show and
     * by the render callback.
     */
    private var feedAd: TTFeedAd? = null
    private var renderListener: MediationExpressRenderListener? = null

    /**
     * The second* fields mirror the first set for the ad shown in flContent2; the two chains share
     * no state.
     */
    private var secondFeedListener: TTAdNative.FeedAdListener? = null
    private var secondFeedAd: TTFeedAd? = null
    private var secondRenderListener: MediationExpressRenderListener? = null

    private val TAG = "HistoryFragment-TAG"

    override fun initView() {
        // Records are filled before the ad loads start, so the empty-state hint never depends on
        // any ad result.
        populateRecords()
        loadFirstFeedAd()
        loadSecondFeedAd()
    }

    private fun populateRecords() {
        // With no context, loader and both lists are null, and the code takes the empty-state
        // branch below.
        val loader = context?.let { DbHelper(it) }
        // Asks DbHelper for 10 entries and keeps only those whose "data" value is a map.
        val rawRecords = loader?.load(10)?.filter { it["data"] is Map<*, *> }

        // Entries without a "data" map are dropped from both lists, so the click handler can read
        // "result" from rawRecords and "title" from records at the same position.
        val records = rawRecords?.mapNotNull { map ->
            map["data"] as? Map<String, Any>
        }

        // Covers both a null list and an empty one: the hint text and image appear, and the
        // RecyclerView gets no adapter.
        if (records.isNullOrEmpty()) {
            binding.tvTips.visibility = View.VISIBLE
            binding.ivTips.visibility = View.VISIBLE
            return
        } else {
            binding.tvTips.visibility = View.GONE
            binding.ivTips.visibility = View.GONE
        }

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recordsRecyclerView.layoutManager = layoutManager
        // With nested scrolling off, this list does not send nested scroll events to a scrolling
        // parent.
        binding.recordsRecyclerView.isNestedScrollingEnabled = false
        binding.recordsRecyclerView.adapter =
            context?.let {
                // A click opens ResultActivity with model 0, plus the record's "result" from
                // rawRecords and its "title" from records at the same position, both passed
                // through toString().
                SectionAdapter(
                    it,
                    records
                ) { position ->
                    startActivity(
                        Intent(context, ResultActivity::class.java)
                            .putExtra("model", 0)
                            .putExtra("result", rawRecords!![position]["result"].toString())
                            .putExtra("title", records[position]["title"].toString())
                    )
                }
            }!!
    }

    private inner class FirstFeedDislikeCallback : TTAdDislike.DislikeInteractionCallback {
        override fun onShow() {}

        override fun onCancel() {}

        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            // Choosing a dislike reason empties the first ad container, which removes the ad view
            // placed there on render.
            binding.flContent.removeAllViews()
        }
    }

    private inner class SecondFeedDislikeCallback : TTAdDislike.DislikeInteractionCallback {
        override fun onShow() {}

        override fun onCancel() {}

        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            // Same as the first callback, but it clears flContent2.
            binding.flContent2.removeAllViews()
        }
    }

    private fun initFeedListeners() {
        feedListener = object : TTAdNative.FeedAdListener {
            override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                Log.i(TAG, "onFeedAdLoad list.size = ${ads?.size}")
                // Only the first ad is kept, and the slot asks for one. A null or empty list
                // leaves feedAd unchanged, and showFirstFeedAd then logs and returns if it is
                // still null.
                if (ads != null && ads.size > 0) {
                    feedAd = ads[0]
                }

                showFirstFeedAd()
            }

            override fun onError(code: Int, msg: String?) {
                Log.i(TAG, "onError code = $code msg = $msg")
            }
        }

        renderListener = object : MediationExpressRenderListener {
            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(TAG, "onRenderSuccess")
                // The view is read from feedAd rather than from the callback's view parameter. It
                // is detached from any parent before it is added, because a view can have only one
                // parent.
                val feedAdView = feedAd?.adView
                if (feedAdView != null) {
                    DisplayUtils.removeFromParent(feedAdView)
                    binding.flContent.addView(feedAdView)
                }
            }

            // A render failure is only logged, so flContent stays empty.
            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.i(TAG, "onRenderFail")
            }

            override fun onAdClick() {
                Log.i(TAG, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(TAG, "onAdShow")
            }
        }
    }

    private fun initSecondFeedListeners() {
        secondFeedListener = object : TTAdNative.FeedAdListener {
            override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                Log.i(TAG, "onFeedAdLoad list.size = ${ads?.size}")
                if (ads != null && ads.size > 0) {
                    // Same rule as the first ad: only the first entry is kept, and a null or empty
                    // list leaves the field unchanged.
                    secondFeedAd = ads[0]
                }

                showSecondFeedAd()
            }

            override fun onError(code: Int, msg: String?) {
                Log.i(TAG, "onError code = $code msg = $msg")
            }
        }

        secondRenderListener = object : MediationExpressRenderListener {
            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(TAG, "onRenderSuccess")
                val feedAdView = secondFeedAd?.adView
                if (feedAdView != null) {
                    // Detaching first keeps addView from failing when the ad view is already
                    // attached elsewhere.
                    DisplayUtils.removeFromParent(feedAdView)
                    binding.flContent2.addView(feedAdView)
                }
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.i(TAG, "onRenderFail")
            }

            override fun onAdClick() {
                Log.i(TAG, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(TAG, "onAdShow")
            }
        }
    }

    private fun loadFirstFeedAd() {
        // Clears any earlier ad view so that a reload does not stack views in the container.
        binding.flContent.removeAllViews()
        // Image width is the screen width, height is 0, and one ad is requested.
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_FEED_CODE_ID")
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()
        val mTTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        // Listeners are rebuilt on every load and must exist before loadFeedAd receives
        // feedListener.
        initFeedListeners()
        mTTAdNative.loadFeedAd(adSlot, feedListener)
    }

    private fun loadSecondFeedAd() {
        binding.flContent2.removeAllViews()
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_SECOND_FEED_CODE_ID")
            .setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0)
            .setAdCount(1)
            .build()
        val mTTAdNative = TTAdSdk.getAdManager().createAdNative(context)
        // Same order as the first ad: the listeners are created before secondFeedListener is
        // handed to loadFeedAd.
        initSecondFeedListeners()
        mTTAdNative.loadFeedAd(adSlot, secondFeedListener)
    }

    private fun showFirstFeedAd() {
        // Guards against a load that returned no ad; the log message says to load first or wait
        // until loading finishes before calling show.
        if (feedAd == null) {
            Log.i(TAG, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }
        // Dislike and render listeners are attached before render(), so onRenderSuccess can place
        // the view once rendering completes.
        feedAd?.setDislikeCallback(activity, FirstFeedDislikeCallback())
        feedAd?.setExpressRenderListener(renderListener)
        feedAd?.render()
    }

    private fun showSecondFeedAd() {
        if (secondFeedAd == null) {
            Log.i(TAG, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }
        secondFeedAd?.setDislikeCallback(activity, SecondFeedDislikeCallback())
        secondFeedAd?.setExpressRenderListener(secondRenderListener)
        secondFeedAd?.render()
    }

    /**
     * Both ads are destroyed when the view goes away. Nulling the fields makes a later render
     * callback find no ad view and skip adding it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        feedAd?.destroy()
        secondFeedAd?.destroy()
        feedAd = null
        secondFeedAd = null
    }
}
