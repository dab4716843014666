/*
 * Builds a fill-in form from one template in the bundled data.json, substitutes the user's entries
 * into the template's prompt, and opens ResultActivity when at least 10 points are available.
 * initView loads the template first and then requests a feed ad. Each ad flow builds its listeners
 * and then hands them to a native loader. The loader's callbacks store the ad in a field and then
 * render or show it. When points fall short, JumpAdDialog's callback starts the reward-video flow;
 * the adComplete flag carries a valid reward from onRewardArrived to onAdClose, where 20 points
 * are added to the shared UserSession balance.
 */
package com.britelin.dsaixz.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivityTemplateBinding
import com.britelin.dsaixz.dialog.JumpAdDialog
import com.britelin.dsaixz.dialog.TipsDialog
import com.britelin.dsaixz.ui.adapter.SelectAdapter
import com.britelin.dsaixz.utils.kt.startActivity
import session.UserSession
import util.DisplayUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TemplateActivity : BaseActivity<ActivityTemplateBinding>() {
    /**
     * Set true by onRewardArrived when the reward is valid, and cleared by onAdClose once the 20
     * points are credited, so closing an ad without a valid reward adds nothing.
     */
    var adComplete: Boolean = false

    //穿山甲广告相关
    private var feedAd: TTFeedAd? = null
    /**
     * These listener fields stay null until initFeedListeners or initRewardListeners runs;
     * loadFeedAd and loadRewardVideoAd call those first, so each loader receives freshly built
     * listeners.
     */
    private var feedAdListener: TTAdNative.FeedAdListener? = null
    private var expressRenderListener: MediationExpressRenderListener? = null
    private var rewardVideoAd: TTRewardVideoAd? = null
    private var rewardVideoAdListener: TTAdNative.RewardVideoAdListener? = null
    private var rewardInteractionListener: TTRewardVideoAd.RewardAdInteractionListener? = null
    /**
     * The template is loaded synchronously, so the form is built before the asynchronous feed-ad
     * request is started.
     */
    override fun initView() {
        loadTemplateData()
        loadFeedAd()
    }

    val TAG = "ResultActivity-TAG"


    /**
     * Reads the whole asset list on each call, narrows it to the group named by the groupName
     * extra, and picks the entry at the position extra. If no entry matches the group, the full
     * list is kept and position then indexes into all templates; a missing extra compares as null.
     * It then builds the form, wires the counters and selection grid, and installs the submit
     * handler.
     */
    fun loadTemplateData() {
        val inputStream: InputStream = assets.open("data.json")
        val reader =
            BufferedReader(InputStreamReader(inputStream))
        val gson = Gson()

        // reader.use closes the reader and the asset stream after parsing, even if Gson throws.
        var jsonList =
            reader.use { gson.fromJson<List<Map<String, Any>>>(it, DataListType().type) }
        val groupName = intent.getStringExtra("groupName")
        if (jsonList.any { it["group"] == groupName }) {
            jsonList = jsonList.filter {
                it["group"] == groupName
            }
        }


        // A missing position extra defaults to 0; an index past the end of the chosen list throws
        // IndexOutOfBoundsException.
        val data = jsonList[intent.getIntExtra("position", 0)]
        val form = data["form"]
        binding.tvTitle.text = "${data["title"]}"


        // These locals are captured by the listeners below. The submit handler sees the names set
        // while the form was built, and the selection the grid callback writes into selectItem
        // later.
        var selectList: List<String> = ArrayList()
        var selectItem = ""

        var inputName1 = ""
        var inputName2 = ""

        var inputName3 = ""

        var selectName = ""
        // Gson reads untyped JSON arrays as ArrayList and objects as maps, which is why form and
        // its items are checked against those types.
        if (form is ArrayList<*>) {
            form.forEach { item ->
                if (item is Map<*, *>) {
                    if (item["type"] == "input") {
                        // Gson reads untyped JSON numbers as Double, so a max_len of 50 arrives as
                        // 50.0; its string form is parsed as Float and truncated to 50. A missing
                        // max_len becomes "null", and toFloat throws NumberFormatException.
                        val maxLen = "${item["max_len"]}".toFloat().toInt()
                        // Input fields take the slots in order: cl1, then cl2, then cl5.
                        // Visibility marks a slot as taken, so this relies on the slots starting
                        // as GONE. A fourth or later input reuses cl5 and replaces inputName3.
                        if (binding.cl1.visibility == View.GONE) {
                            inputName1 = "${item["name"]}"
                            binding.cl1.visibility = View.VISIBLE
                            binding.tvTitle1.text = "${item["title"]}"
                            binding.etText1.hint = "${item["desc"]}"
                            binding.etText1.filters = arrayOf(InputFilter.LengthFilter(maxLen))
                            binding.tvCount1.text = "0/${maxLen}"
                        } else if (binding.cl2.visibility == View.GONE) {
                            inputName2 = "${item["name"]}"
                            binding.cl2.visibility = View.VISIBLE
                            binding.tvTitle2.text = "${item["title"]}"
                            binding.etText2.hint = "${item["desc"]}"
                            binding.etText2.filters = arrayOf(InputFilter.LengthFilter(maxLen))
                            binding.tvCount2.text = "0/${maxLen}"
                        } else {
                            inputName3 = "${item["name"]}"
                            binding.cl5.visibility = View.VISIBLE
                            binding.tvTitle5.text = "${item["title"]}"
                            binding.etText5.hint = "${item["desc"]}"
                            binding.etText5.filters = arrayOf(InputFilter.LengthFilter(maxLen))
                            binding.tvCount5.text = "0/${maxLen}"
                        }

                    } else if (item["type"] == "select") {
                        // A later select entry overwrites selectName and selectList and reuses
                        // cl3, so only the last select field is kept.
                        selectName = "${item["name"]}"
                        binding.cl3.visibility = View.VISIBLE
                        binding.tvTitle3.text = "${item["title"]}"
                        selectList = item["select"] as List<String>

                    }
                }
            }
        }



        // Each counter keeps the limit after the slash that was written when the form was built;
        // "0/50" becomes "12/50" after twelve characters. The split depends on the counter text
        // already containing a slash.
        binding.etText1.addTextChangedListener(object : TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                val len = s?.length ?: 0
                binding.tvCount1.text = len.toString() + "/" + binding.tvCount1.text.split("/")[1]
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        binding.etText2.addTextChangedListener(object : TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                val len = s?.length ?: 0
                binding.tvCount2.text = len.toString() + "/" + binding.tvCount2.text.split("/")[1]
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        binding.etText5.addTextChangedListener(object : TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                val len = s?.length ?: 0
                binding.tvCount5.text = len.toString() + "/" + binding.tvCount5.text.split("/")[1]
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // The grid appears only when a select field supplied options. Until an option is tapped,
        // selectItem stays empty, and the placeholder is replaced with an empty string.
        if (selectList.isNotEmpty()) {
            binding.rvRecycler1.layoutManager = GridLayoutManager(this, 3)
            binding.rvRecycler1.adapter = SelectAdapter(selectList) { position ->
                Log.e(TAG, "position=${position},   items=${selectList[position]}")
                selectItem = selectList[position]
            }

        }




        // Opens MainActivity and then finishes this screen, instead of simply returning to the
        // previous screen.
        binding.tvBack.setOnClickListener {
            startActivity(MainActivity::class.java)
            finish()
        }
        // Each state is true when its slot is unused or its field is filled. An unused slot keeps
        // an empty name, so it never blocks submission.
        binding.tvSubmit.setOnClickListener {
            var prompt = "${data["prompt"]}"
            var state1 = false
            var state2 = false
            var state3 = false
            // Only a filled field replaces its placeholder; an empty field leaves the placeholder
            // in the prompt and sets the state false.
            state1 = if (inputName1.isNotEmpty()) {
                if (binding.etText1.text.toString().isNotEmpty()) {
                    // "{$inputName1}" is a literal brace around the field name, so a name of "topic"
                    // replaces every "{topic}" in the prompt.
                    prompt = prompt.replace("{$inputName1}", binding.etText1.text.toString())
                    true
                } else {

                    false
                }

            } else {
                true
            }
            state2 = if (inputName2.isNotEmpty()) {
                if (binding.etText2.text.toString().isNotEmpty()) {
                    prompt = prompt.replace("{$inputName2}", binding.etText2.text.toString())
                    true
                } else {

                    false
                }

            } else {
                true
            }
            state3 = if (inputName3.isNotEmpty()) {
                if (binding.etText5.text.toString().isNotEmpty()) {
                    prompt = prompt.replace("{$inputName3}", binding.etText5.text.toString())
                    true
                } else {

                    false
                }

            } else {
                true
            }
            // The empty branch means only the missing-input case shows TipsDialog; the same
            // condition below gates the actual submission.
            if (state1 && state2 && state3) {

            } else {
                TipsDialog().show(supportFragmentManager, "TipsDialog")
            }

            // The select placeholder is substituted after the inputs, whether or not validation
            // passed; the prompt is used only in the success path.
            if (selectName.isNotEmpty()) {
                prompt = prompt.replace("{$selectName}", selectItem)
            }
            if (state1 && state2 && state3) {
                // Submitting costs 10 points. With 15 points the user proceeds and is left with 5;
                // with 9 the ad dialog is shown instead.
                if (UserSession.points >= 10) {
                    // The stored record is a mutable copy of the template with a local-time "time"
                    // field added. The returned id is passed to ResultActivity as dbId.
                    val bean = data.toMutableMap()
                    val dbId = unnamed.DbHelper(this).insert(
                        bean.apply {
                            this["time"] =
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                                    Date()
                                )
                        }, ""
                    )
                    Log.e(TAG, "dbId=$dbId")
                    UserSession.points = UserSession.points - 10
                    startActivity(
                        Intent(
                            this, ResultActivity::class.java
                        ).also {
                            it.putExtra(
                                "prompt", prompt
                            )
                            it.putExtra("dbId", dbId)
                            // The model extra is always 1 from this screen.
                            it.putExtra("model", 1)
                            it.putExtra("title", "${data["title"]}")
                        })
                } else {
                    val adDialog = JumpAdDialog()
                    adDialog.show(
                        supportFragmentManager, "JumpAdDialog"
                    )
                    // Only a true result from the dialog starts the reward-video load; false does
                    // nothing.
                    adDialog.callback = {
                        if (it) loadRewardVideoAd()
                    }
                }
            }
        }
    }


    /**
     * Subclassing TypeToken keeps the generic List<Map<String, Any>> type at runtime, so Gson can
     * parse into it.
     */
    class DataListType : TypeToken<List<Map<String, Any>>>()

    /**
     * 关闭按钮事件
     */
    inner class DislikeCallback : TTAdDislike.DislikeInteractionCallback {
        /**
         * Whatever dislike reason is chosen, the rendered ad is removed from flContent.
         */
        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            //移除广告view
            binding.flContent.removeAllViews()
        }

        override fun onCancel() {
            //取消按钮事件,不做处理
        }

        override fun onShow() {
        }

    }

    /**
     * Returns a new callback on each call; renderFeedAd attaches it to the current feed ad.
     */
    fun createDislikeCallback(): TTAdDislike.DislikeInteractionCallback {
        return DislikeCallback()
    }

    /**
     * Both listeners are recreated on every loadFeedAd call.
     */
    fun initFeedListeners() {
        feedAdListener = object : TTAdNative.FeedAdListener {
            override fun onError(code: Int, message: String?) {
                Log.i(TAG, "onError code = $code msg = $message")
            }

            // Keeps only the first ad. renderFeedAd still runs on an empty or null list, and it
            // then returns early unless an earlier ad is already stored.
            override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                Log.i(TAG, "onFeedAdLoad list.size = " + ads?.size)
                if (!ads.isNullOrEmpty() && ads.size > 0) {
                    feedAd = ads[0]
                }
                renderFeedAd()
            }
        }
        expressRenderListener = object : MediationExpressRenderListener {
            override fun onAdClick() {
                Log.i(TAG, "onAdClick")
            }

            override fun onAdShow() {
                Log.i(TAG, "onAdShow")
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                Log.i(TAG, "onRenderFail")
            }

            // The ad view is detached from any earlier parent before being added, because an
            // Android View can have only one parent.
            override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                Log.i(TAG, "onRenderSuccess")
                feedAd?.adView?.apply {
                    DisplayUtils.removeFromParent(this)
                    binding.flContent.addView(this)
                }
            }
        }
    }

    fun initRewardListeners() {
        rewardVideoAdListener = object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                Log.i(TAG, "onError code = $code msg = $message")
            }

            // The ad is shown right after it loads; showRewardVideoAd shows it only when the
            // mediation manager reports that it is ready.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                Log.i(TAG, "onRewardVideoAdLoad")
                rewardVideoAd = ad
                showRewardVideoAd()
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardVideoCached() {
                Log.i(TAG, "onRewardVideoCached")
            }

            // The cached callback replaces the stored ad but does not show it.
            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                Log.i(TAG, "onRewardVideoCached")
                rewardVideoAd = ad
            }


        }
        rewardInteractionListener = object : TTRewardVideoAd.RewardAdInteractionListener {
            // Points are granted only on close after a valid reward. With 4 points, a completed ad
            // leaves 24, which is enough for two submissions.
            override fun onAdClose() {
                Log.i(TAG, "onAdClose   adCompleteState=$adComplete")

                if (adComplete) {
                    adComplete = false
                    Log.e(TAG, "===================")
                    UserSession.points = UserSession.points + 20
                    ToastUtils.showShort("成功获取20积分")
                }
            }

            override fun onAdShow() {
                Log.i(TAG, "onAdShow")
            }

            override fun onAdVideoBarClick() {
                Log.i(TAG, "onAdVideoBarClick")
            }

            // An invalid reward leaves adComplete as it was, so nothing extra is credited at
            // close.
            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                Log.i(TAG, "onRewardArrived, extra: " + extraInfo.toString())
                if (isRewardValid) {
                    adComplete = true
                }
            }

            override fun onSkippedVideo() {
                Log.i(TAG, "onSkippedVideo")
            }

            override fun onVideoComplete() {
                Log.i(TAG, "onVideoComplete")
            }

            override fun onVideoError() {
                Log.i(TAG, "onVideoError")
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, code: Int, message: String?) {
                //激励视频服务端验证回调
            }
        }
    }

    //信息流
    fun loadFeedAd() {
        // Clears any earlier ad view before requesting one ad sized to the screen width. The
        // result arrives in onFeedAdLoad.
        binding.flContent.removeAllViews()
        val adSlot = AdSlot.Builder().setCodeId("YOUR_FEED_AD_CODE_ID").setImageAcceptedSize(DisplayUtils.getScreenWidth(context), 0).setAdCount(1).build()
        val adNativeLoader = TTAdSdk.getAdManager().createAdNative(context)
        initFeedListeners()
        adNativeLoader.loadFeedAd(adSlot, feedAdListener)
    }


    /**
     * Requests a portrait reward video. On success, onRewardVideoAdLoad stores the ad and shows it
     * at once.
     */
    private fun loadRewardVideoAd() {
        val adSlot =
            AdSlot.Builder().setCodeId("YOUR_REWARD_AD_CODE_ID") //广告位id
                .setOrientation(TTAdConstant.VERTICAL)
                .build()

        val adNativeLoader = TTAdSdk.getAdManager().createAdNative(context)
        initRewardListeners()
        adNativeLoader.loadRewardVideoAd(adSlot, rewardVideoAdListener)
    }

    /**
     * The dislike and render listeners are attached before render(), because onRenderSuccess is
     * what places the ad view in flContent.
     */
    private fun renderFeedAd() {
        if (feedAd == null) {
            Log.i(TAG, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }

        feedAd!!.setDislikeCallback(activity, createDislikeCallback())
        feedAd!!.setExpressRenderListener(expressRenderListener)
        feedAd!!.render()
    }

    /**
     * A null ad is only logged; the second check then skips showing it.
     */
    private fun showRewardVideoAd() {
        if (rewardVideoAd == null) {
            Log.i(TAG, "请先加载广告或等待广告加载完毕后再调用show方法")
        }
        if (rewardVideoAd != null && rewardVideoAd?.mediationManager?.isReady == true) {
            rewardVideoAd?.setRewardAdInteractionListener(rewardInteractionListener)
            rewardVideoAd?.showRewardVideoAd(this)
        }
    }

    /**
     * Releases the feed ad's resources when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        feedAd?.destroy()
    }
}
