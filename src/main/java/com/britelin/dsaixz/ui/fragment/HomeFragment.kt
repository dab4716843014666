/*
 * Builds a home screen that lists templates read from an asset JSON and loads two feed ads. The
 * JSON entries are grouped into a horizontal group filter and a vertical template list, and
 * tapping a template opens TemplateActivity with a group name and position. Each ad has its own
 * load listener, render listener and dislike callback, and goes into its own container: flContent
 * for the first ad and flContent2 for the second. The order for each ad is: create its listeners,
 * call loadFeedAd, store the first returned ad and call show, attach the callbacks and call
 * render, then move the rendered view into the container. onDestroyView destroys both ads and
 * clears the references to them.
 */
package com.britelin.dsaixz.ui.fragment

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.britelin.dsaixz.base.BaseFragment
import com.britelin.dsaixz.databinding.FragmentHomeBinding
import com.britelin.dsaixz.ui.activity.TemplateActivity
import com.britelin.dsaixz.ui.adapter.GroupAdapter
import unnamed.SectionAdapter
import util.DisplayUtils
import java.io.BufferedReader
import java.io.InputStreamReader

class HomeFragment : BaseFragment<FragmentHomeBinding>() {
    /**
     * Both ads log under this one tag, so their log lines cannot be told apart by tag.
     */
    var logTag: String = "HomeFragment-TAG"
    /**
     * Set only in onFeedAdLoad and cleared in onDestroyView; null means nothing is ready to
     * render.
     */
    private var firstFeedAd: TTFeedAd? = null
    private var secondFeedAd: TTFeedAd? = null
    /**
     * These listeners stay null until initFirstAdListeners or initSecondAdListeners runs, which
     * happens just before each loadFeedAd call.
     */
    private var firstFeedListener: TTAdNative.FeedAdListener? = null
    private var secondFeedListener: TTAdNative.FeedAdListener? = null
    private var firstRenderListener: MediationExpressRenderListener? = null
    private var secondRenderListener: MediationExpressRenderListener? = null

    /**
     * 打开第一个模板页面
     */
    private fun openFirstTemplate(view: View) {
        // The View parameter is not read; it is there so the method can be passed as a click
        // listener reference in initTemplateLists.
        val intent = Intent(this@HomeFragment.context, TemplateActivity::class.java)
        intent.putExtra("groupName", "主要功能")
        intent.putExtra("position", 0)
        this.startActivity(intent)
    }

    /**
     * 打开第二个模板页面
     */
    private fun openSecondTemplate(view: View) {
        val intent = Intent(this@HomeFragment.context, TemplateActivity::class.java)
        intent.putExtra("groupName", "主要功能")
        intent.putExtra("position", 1)
        this.startActivity(intent)
    }

    /**
     * 显示第二个广告
     */
    private fun showSecondAd() {
        // Stays null when the load returned a null or empty list, so this logs and returns without
        // rendering.
        if (secondFeedAd == null) {
            Log.i(logTag, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }
        // 设置广告的不喜欢回调
        secondFeedAd?.setDislikeCallback(activity, SecondDislikeCallback(this))
        // The render listener is attached before render() so that onRenderSuccess can place the
        // view into flContent2.
        secondFeedAd?.setExpressRenderListener(secondRenderListener)
        secondFeedAd?.render()
    }

    /**
     * Both ad loads start here one after the other, and neither waits for the other's callback.
     */
    override fun initView() {
        initTemplateLists()
        loadFirstAd()
        loadSecondAd()
    }

    /**
     * This is a nested class, not an inner one, so it is given the fragment to reach its binding.
     */
    class SecondDislikeCallback(private val fragment: HomeFragment) : TTAdDislike.DislikeInteractionCallback {
        override fun onShow() {
        }

        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            // 选择了dislike之后，清空广告容器
            fragment.binding.flContent2.removeAllViews()
        }

        override fun onCancel() {
        }
    }

    class FirstDislikeCallback(private val fragment: HomeFragment) : TTAdDislike.DislikeInteractionCallback {
        override fun onShow() {
        }

        override fun onSelected(position: Int, value: String, enforce: Boolean) {
            // 选择了dislike之后，清空广告容器
            fragment.binding.flContent.removeAllViews()
        }

        override fun onCancel() {
        }
    }


    /**
     * 初始化模板列表数据
     */
    private fun initTemplateLists() {
        // 读取 assets 文件夹中的 data.json 文件
        val inputStream = requireContext().assets.open("data.json")
        // reader.use below closes this reader, and the asset stream under it, once Gson has
        // finished parsing.
        val reader = BufferedReader(InputStreamReader(inputStream))

        // 将 JSON 文件内容解析为 List<Map<String, Any>>
        val gson = Gson()
        val initialDataList: List<Map<String, Any>> =
            reader.use { gson.fromJson(it, object : TypeToken<List<Map<String, Any>>>() {}.type) }

        // 筛选掉 group 值为 "主要功能" 的数据
        val list = initialDataList.filter { it["group"] != "主要功能" }
        // Starts as every non-主要功能 entry and is replaced whenever a group is tapped.
        var section: List<Map<String, Any>> = list

        // 获取所有分组名，并过滤掉空值
        val names = list.mapNotNull { it["group"] as? String }.distinct()
        // 在分组列表头部插入 "全部"
        var datas = listOf("全部") + names
        // Stays empty until a group is tapped, so a template opened before that gets an empty
        // groupName.
        var title = ""
        // lateinit because the group click lambda refers to adapter before it is built; it is
        // assigned before initTemplateLists returns.
        lateinit var adapter: SectionAdapter

        // 初始化分组列表的 RecyclerView 布局管理器
        binding.groupRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // 初始化分组适配器，点击分组时更新模板列表
        binding.groupRecyclerView.adapter = GroupAdapter(datas) { position ->
            val found = list.find { it["group"] == datas[position] }
            // 根据选中的分组过滤数据
            section = when (found) {
                // Tapping 全部 at index 0 matches no entry unless the data itself uses that group
                // name, so the full list is shown.
                null -> list  // 如果没有找到匹配项，显示全部
                else -> list.filter { it["group"] == datas[position] }  // 根据分组过滤
            }
            // Set even for 全部, so templates opened from the full list carry 全部 as groupName.
            title = datas[position]
            // 更新模板列表的展示
            adapter.updateData(section)
        }

        // 初始化模板列表的 RecyclerView 布局管理器
        binding.sectionRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // 初始化模板列表适配器，点击模板項时打开 TemplateActivity
        adapter = SectionAdapter(context!!, section) { position ->
            startActivity(
                Intent(context, TemplateActivity::class.java)
                    .putExtra("groupName", title)
                    .putExtra("position", position)
            )
        }

        // 设置模板列表的 RecyclerView 适配器
        binding.sectionRecyclerView.adapter = adapter

        // 设置支持模板的按钮点击事件
        binding.cl1.setOnClickListener(this::openFirstTemplate)
        binding.cl2.setOnClickListener(this::openSecondTemplate)
    }


    /**
     * 初始化广告加载监听器
     */
    private fun initFirstAdListeners() {
        // 设置广告加载回调，用于处理广告加载事件
        firstFeedListener = object : TTAdNative.FeedAdListener {
            // 当信息流广告请求失败时调用
            override fun onError(code: Int, message: String?) {
                // Failure only logs; the ad stays null and flContent stays empty.
                Log.i(logTag, "onError code = $code msg = $message")
            }

            // 当信息流广告加载成功时调用
            override fun onFeedAdLoad(adLists: MutableList<TTFeedAd>?) {
                Log.i(logTag, "onFeedAdLoad list.size = ${adLists?.size}")
                // 若广告列表有广告，获取第一个广告对象
                if (adLists != null) {
                    // Only the first ad is kept, matching setAdCount(1). showFirstAd is still
                    // called on an empty list, and its null check handles that case.
                    if (adLists.size > 0) {
                        firstFeedAd = adLists[0]
                    }
                }
                // 广告加载完成后，开始展示广告
                showFirstAd()
            }
        }

        // 设置广告模版渲染回调，用于处理广告模版渲染事件
        firstRenderListener = object : MediationExpressRenderListener {
            // 广告点击时调用
            override fun onAdClick() {
                Log.i(logTag, "onAdClick")
            }

            // 广告展示时调用
            override fun onAdShow() {
                Log.i(logTag, "onAdShow")
            }

            // 广告渲染失败时调用
            override fun onRenderFail(
                adView: View?,
                message: String?,
                code: Int
            ) {
                Log.i(logTag, "onRenderFail")
            }

            // 广告渲染成功时调用
            override fun onRenderSuccess(
                adView: View?,
                width: Float,
                height: Float,
                isExpress: Boolean
            ) {
                // The view comes from firstFeedAd.adView, not from the adView parameter. It is
                // detached first because adding a View that already has a parent throws
                // IllegalStateException.
                Log.i(logTag, "onRenderSuccess")
                // 获取广告view布局
                firstFeedAd?.adView?.let {
                    // 先将广告view从原父布局中移除
                    DisplayUtils.removeFromParent(it)
                    // 将广告view添加到指定容器
                    binding.flContent.addView(it)
                }
            }
        }
    }


    /**
     * 初始化广告加载监听器
     */
    private fun initSecondAdListeners() {
        // 设置广告加载回调，用于处理广告加载事件
        secondFeedListener = object : TTAdNative.FeedAdListener {
            // 当信息流广告请求失败时调用
            override fun onError(code: Int, message: String?) {
                // As with the first ad, failure only logs and leaves secondFeedAd null.
                Log.i(logTag, "onError code = $code msg = $message")
            }

            // 当信息流广告加载成功时调用
            override fun onFeedAdLoad(adLists: MutableList<TTFeedAd>?) {
                Log.i(logTag, "onFeedAdLoad list.size = ${adLists?.size}")
                // 若广告列表有广告，获取第一个广告对象
                if (adLists != null) {
                    if (adLists.size > 0) {
                        // Only the first returned ad is kept. showSecondAd runs in either case and
                        // returns early if nothing was stored.
                        secondFeedAd = adLists[0]
                    }
                }
                // 广告加载完成后，开始展示广告
                showSecondAd()
            }
        }

        // 设置广告模版渲染回调，用于处理广告模版渲染事件
        secondRenderListener = object : MediationExpressRenderListener {
            // 广告点击时调用
            override fun onAdClick() {
                Log.i(logTag, "onAdClick")
            }

            // 广告展示时调用
            override fun onAdShow() {
                Log.i(logTag, "onAdShow")
            }

            // 广告渲染失败时调用
            override fun onRenderFail(
                adView: View?,
                message: String?,
                code: Int
            ) {
                Log.i(logTag, "onRenderFail")
            }

            // 广告渲染成功时调用
            override fun onRenderSuccess(
                adView: View?,
                width: Float,
                height: Float,
                isExpress: Boolean
            ) {
                // Uses secondFeedAd.adView, detaching it from any parent before adding it to
                // flContent2.
                Log.i(logTag, "onRenderSuccess")
                // 获取广告view布局
                secondFeedAd?.adView?.let {
                    // 先将广告view从原父布局中移除
                    DisplayUtils.removeFromParent(it)
                    // 将广告view添加到指定容器
                    binding.flContent2.addView(it)
                }
            }
        }
    }

    /**
     * 加载第一个广告
     */
    private fun loadFirstAd() {
        // 确保广告容器为空
        binding.flContent.removeAllViews()
        // Passed as the accepted image width with a height of 0 in the slot below.
        val mAdNativeWidth = DisplayUtils.getScreenWidth(context)
        val firstAdSlot = AdSlot.Builder()
            .setCodeId("YOUR_FIRST_FEED_CODE_ID") // 广告的代码位 ID
            .setImageAcceptedSize(mAdNativeWidth, 0) // 设置请求的图片的宽高
            .setAdCount(1) // 请求广告数量
            .build()

        // A new TTAdNative is created on every load call, using the fragment's context.
        var ttAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // Must run before loadFeedAd, or firstFeedListener would still be null when it is passed.
        initFirstAdListeners()
        ttAdNative.loadFeedAd(firstAdSlot, firstFeedListener)
    }

    /**
     * 加载第二个广告
     */
    private fun loadSecondAd() {
        // 确保广告容器为空
        binding.flContent2.removeAllViews()
        // Same slot setup as loadFirstAd apart from the code ID.
        val mAdNativeWidth = DisplayUtils.getScreenWidth(context)
        val secondAdSlot = AdSlot.Builder()
            .setCodeId("YOUR_SECOND_FEED_CODE_ID") // 广告的代码位 ID
            .setImageAcceptedSize(mAdNativeWidth, 0) // 设置请求的图片的宽高
            .setAdCount(1) // 请求广告数量
            .build()

        var ttAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // The listeners are set up before the request so that secondFeedListener is not null when
        // it is passed.
        initSecondAdListeners()
        ttAdNative.loadFeedAd(secondAdSlot, secondFeedListener)
    }

    /**
     * 显示第一个广告
     */
    private fun showFirstAd() {
        // Reached from onFeedAdLoad even when no ad arrived, so this guard handles the empty load.
        if (firstFeedAd == null) {
            Log.i(logTag, "请先加载广告或等待广告加载完毕后再调用show方法")
            return
        }
        // 设置广告的不喜欢回调
        firstFeedAd?.setDislikeCallback(activity, FirstDislikeCallback(this))
        // Must be set before render() so the success callback can add the view to flContent.
        firstFeedAd?.setExpressRenderListener(firstRenderListener)

        firstFeedAd?.render()
    }


    /**
     * Each call returns a new callback bound to this fragment; its onSelected clears flContent2.
     */
    fun createSecondDislikeCallback(): TTAdDislike.DislikeInteractionCallback {
        return SecondDislikeCallback(this)
    }

    /**
     * Each call returns a new callback bound to this fragment; its onSelected clears flContent.
     */
    fun createFirstDislikeCallback(): TTAdDislike.DislikeInteractionCallback {
        return FirstDislikeCallback(this)
    }
    //销毁广告
    override fun onDestroyView() {
        super.onDestroyView()
        // Destroys each ad that was loaded; an ad that never arrived is null and is skipped.
        firstFeedAd?.destroy()
        secondFeedAd?.destroy()
        // Clearing the references makes any later show call hit its null guard instead of using a
        // destroyed ad.
        firstFeedAd = null
        secondFeedAd = null
    }
}
