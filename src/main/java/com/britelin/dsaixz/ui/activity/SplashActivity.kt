/*
 * Gates app startup on privacy consent, then starts analytics, a background login and a
 * full-screen splash ad before opening the main screen. startUp either shows the consent dialog or
 * calls initSdks, and agreeing in the dialog also leads to initSdks. initSdks launches
 * performLogin in the application's scope and runs initAds, which loads the ad. A load or render
 * failure goes straight to MainActivity; a rendered ad is placed in the container, and closing it
 * navigates. The resumed flag, set in onPause and read in onResume, sends the user on to the main
 * screen when they return after leaving, but only once consent is stored.
 */
package com.britelin.dsaixz.ui.activity

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LanguageUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.britelin.dsaixz.MyApp
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivitySplashBinding
import com.britelin.dsaixz.dialog.AgreeDialog
import com.britelin.dsaixz.utils.kt.startActivity
import com.umeng.commonsdk.UMConfigure
import app.ads.AdSdkManager
import device.DeviceIds
import network.ApiClient
import session.UserSession
import util.DisplayUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity<ActivitySplashBinding>() {

    private var adNative: TTAdNative? = null
    /**
     * False until the first onResume, which sets it to true without navigating; after that onPause
     * resets it to the consent state, so a later onResume navigates only if consent was given.
     */
    var resumed = false
    private val logTag = "SplashActivity-TAG"
    private val agreeDialog by lazy { AgreeDialog() }
    private var splashCodeId: String? = "YOUR_SPLASH_CODE_ID" //若即将要请求穿山甲广告saas直投广告，请填写穿山甲广告ID

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Mediation request info for the preferred ad network, passed to the splash AdSlot in
     * loadSplashAd.
     */
    internal class PangleRequestInfo(
    ) : MediationSplashRequestInfo(
        "pangle",
        "YOUR_PANGLE_SLOT_ID",
        "YOUR_PANGLE_APP_ID",
        ""
    )

    override fun initView() {
        startUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message on mainHandler, so none runs
        // after the activity is destroyed.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes Back and Home here, so the splash cannot be dismissed by
            // them; other keys get the default handling.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        // Once privacy is agreed, coming back (as from the splash ad's landing page) goes on to
        // the main screen; before that the privacy dialog stays.
        resumed = UserSession.isPrivacyAgreed()
    }

    override fun onResume() {
        super.onResume()
        if (resumed) jumpIfResumed()
        resumed = true
    }

    // 初始化广告
    private fun initAds() {
        // adNative stays null until this runs, so the safe call in loadSplashAd does nothing
        // before consent has led here.
        adNative = AdSdkManager.adManager.createAdNative(context)
        AdSdkManager.init(context)
        AdSdkManager.startSdk(context)
        loadSplashAd()
    }

    private fun loadSplashAd() {
        // The requested ad image size is set to the screen dimensions reported by DisplayUtils.
        val screenWidth = DisplayUtils.getScreenWidth(this)
        val screenHeight = DisplayUtils.getScreenHeight(this)
        val adSlot = AdSlot.Builder()
            .setCodeId(splashCodeId) // 穿山甲广告ID
            .setSupportDeepLink(true)
            .setImageAcceptedSize(screenWidth, screenHeight)
            .setMediationAdSlot(
                MediationAdSlot.Builder() // 首选ADN的对应广告位信息
                    .setMediationSplashRequestInfo(PangleRequestInfo()) // ADSource 下的 ADN配置参数
                    .build()
            )
            .build()
        // 加载开屏广告
        adNative?.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {

            // Nothing is shown on load; the ad view is only added once rendering succeeds.
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
            }

            // Failing goes straight to the main screen, so the user is not left on an empty
            // splash.
            override fun onSplashLoadFail(csjAdError: CSJAdError) {
                Log.e(logTag, "onSplashLoadFail")
                navigateToMain()
            }

            override fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd) {
                showSplashAd(csjSplashAd)
            }

            override fun onSplashRenderFail(csjSplashAd: CSJSplashAd, csjAdError: CSJAdError) {
                Log.e(logTag, "onSplashRenderFail")
                navigateToMain()
            }
        }, 3500) // 设置超时时间
    }

    // 打印广告平台返回的相关信息
    private fun logEcpmInfo(ecpmInfo: MediationAdEcpmInfo) {
        Log.d(
            logTag, """
         EcpmInfo: 
         SdkName: ${ecpmInfo.sdkName},
         CustomSdkName: ${ecpmInfo.customSdkName},
         SlotId: ${ecpmInfo.slotId},
         Ecpm: ${ecpmInfo.ecpm},
         ReqBiddingType: ${ecpmInfo.reqBiddingType},
         ErrorMsg: ${ecpmInfo.errorMsg},
         RequestId: ${ecpmInfo.requestId},
         RitType: ${ecpmInfo.ritType},
         AbTestId: ${ecpmInfo.abTestId},
         ScenarioId: ${ecpmInfo.scenarioId},
         SegmentId: ${ecpmInfo.segmentId},
         Channel: ${ecpmInfo.channel},
         SubChannel: ${ecpmInfo.subChannel},
         customData: ${ecpmInfo.customData}
         """.trimIndent()
        )
    }

    /**
     * Navigates when resumed is set; otherwise it only sets the flag so a later call navigates.
     */
    private fun jumpIfResumed() {
        if (resumed) navigateToMain() else resumed = true
    }

    // 请求登录API
    private fun performLogin() {
        // Runs alongside ad loading; navigation never waits for it. It runs in the app's scope, so
        // leaving the splash before the response arrives does not drop the login.
        (application as MyApp).scope.launch {
            // Any exception from the request or from reading response.data is only logged below,
            // so a failed login leaves the stored token as it was and does not block the splash
            // flow.
            try {
                // 优先读会话内存，如果无设备id则自己获取设备码
                val deviceId = UserSession.getDeviceId().takeUnless { it.isNullOrEmpty() }
                    ?: DeviceIds.getDeviceId(MyApp.getContext()).toString().also {
                        // Storing the newly obtained id means later logins read it from the
                        // session instead of fetching it again.
                        UserSession.setDeviceId(it)
                    }

                val requestBody = mapOf("deviceId" to deviceId)

                // 网络请求切换到 IO 线程，返回登录结果
                val response = withContext(Dispatchers.IO) {
                    // The blocking network call runs on the IO dispatcher; the result comes back
                    // to the coroutine's original context.
                    ApiClient.loginApi.login(requestBody)
                }

                Log.e(logTag,"response=$response")

                // 从返回数据中解析 token
                val token = response.data.token
                UserSession.setToken(token)
                // Only whether a token is present is logged, not its value.
                Log.e(logTag,"token received: ${!token.isNullOrEmpty()}")
                Log.e(logTag,"token saved: ${!UserSession.getToken().isNullOrEmpty()}")

            } catch (e: Exception) {
                Log.e(logTag,"e = $e")
                Log.e(logTag,"请求失败: ${e.message}")
            }
        }
    }

    // 显示隐私声明弹窗
    private fun showAgreeDialog() {
        // Consent is stored before initSdks runs, so onPause from then on sees it and later
        // launches skip the dialog.
        agreeDialog.callback = { agreed ->
            if (agreed) {
                UserSession.setPrivacyAgreed(true)
                // 已同意：初始化 SDK（UMConfigure）和广告、主页交互跳转
                lifecycleScope.launch {
                    initSdks()
                }
            } else {
                // 不同意：退出应用
                finish()
            }
        }
        agreeDialog.show(supportFragmentManager, "AgreeDialog")
    }

    // 展示开屏广告
    fun showSplashAd(csjSplashAd: CSJSplashAd) {
        // 展示广告
        csjSplashAd.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(csjSplashAd: CSJSplashAd) {

            }

            override fun onSplashAdClick(csjSplashAd: CSJSplashAd) {

            }

            // Any close type logs the mediation eCPM info, when present, and leaves for the main
            // screen.
            override fun onSplashAdClose(csjSplashAd: CSJSplashAd, closeType: Int) {
                // 获取广告加载的相关信息
                val ecpmInfo = csjSplashAd.mediationManager?.showEcpm
                ecpmInfo?.let { logEcpmInfo(it) }
                navigateToMain()
                finish()

            }

        })
        val view = csjSplashAd.splashView
        // Clearing the container first leaves the ad view as its only child.
        binding.splashContainer.removeAllViews()
        binding.splashContainer.addView(view)
    }

    private fun initSdks() {
        // Pre-initialization comes before full init; both run only after consent, as do the login
        // and ad loading started next.
        UMConfigure.preInit(this,"", "") //友盟预初始化
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "")
        performLogin()
        initAds()
    }

    /**
     * 启动入口页
     */
    private fun startUp() {
        // 已同意隐私声明时初始化 SDK，否则弹出隐私声明弹窗
        if (UserSession.isPrivacyAgreed()) {
            initSdks()
        } else {
            showAgreeDialog()
        }
        // 未设置过App语言时，按系统语言设置为中文或英文
        if (!LanguageUtils.isAppliedLanguage()) {
            // Language codes containing "zh" select Chinese, and every other system language
            // selects English; this runs whether or not consent was given.
            val isChinese = LanguageUtils.getSystemLanguage().language.contains("zh")
            LanguageUtils.applyLanguage(
                if (isChinese) Locale.CHINESE else Locale.ENGLISH,
                false
            )
        }
    }

    private fun navigateToMain() {
        // startActivity is a project extension; finishing afterwards drops the splash from the
        // back stack.
        startActivity(this@SplashActivity, MainActivity::class.java)
        finish()
    }
}
