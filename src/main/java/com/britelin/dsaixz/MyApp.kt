/*
 * Application entry point that sets up libraries and app-wide state once per process. onCreate
 * stores the context in INSTANCE, configures the SDK builder, initializes MMKV and OkGo, registers
 * a process lifecycle observer, starts a background registration coroutine, runs a one-time cache
 * clear and turns off screen adaptation for a set of third-party activities. The shared scope runs
 * work on the IO dispatcher under a SupervisorJob with a handler that drops uncaught exceptions,
 * so a failing coroutine neither crashes the app nor cancels its siblings. The lifecycle observer
 * records when the process goes to the background and measures the gap when it returns.
 */
package com.britelin.dsaixz

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.TimeUtils
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_SingleTask_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_SingleTask_Activity_T
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity_T
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Landscape_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity
import com.lzy.okgo.OkGo
import com.britelin.dsaixz.net.base.BaseBodyMap
import com.ss.android.downloadlib.activity.JumpKllkActivity
import com.ss.android.downloadlib.activity.TTDelegateActivity
import com.ss.android.downloadlib.addownload.compliance.AppDetailInfoActivity
import com.ss.android.downloadlib.addownload.compliance.AppPrivacyPolicyActivity
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity
import com.ss.android.socialbase.appdownloader.view.JumpUnknownSourceActivity
import com.tencent.mmkv.MMKV

import device.DeviceIds

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import me.jessyan.autosize.AutoSizeConfig

import session.UserSession

import y1.j_2
import y1.l_2

class MyApp : Application(), LifecycleObserver {

    companion object {
        const val TAG = "TAG"

        /**
         * Set at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: Context
        fun getContext(): Context {
            return INSTANCE;
        }

    }

    //定义一个协程异常处理器
    private class LoggingExceptionHandler(key: CoroutineExceptionHandler.Key): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * With an empty body, a coroutine in scope that throws, such as the one in initRegister,
         * just ends and leaves nothing in the log.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            //忽略协程异常
        }
    }
    //定义一个异步协程的全局异常处理器
    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler.Key)

    //全局协程作用域
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)




    //清除所有缓存
    private fun clearCache() {
        UserSession.kv.clearAll()
    }


    private fun initPrivacyConsent(){
        // Once isCacheCleared reports true, later calls skip the wipe; the flag is set only after
        // clearCache returns, so a throwing clear leaves it unset.
        if(!UserSession.isCacheCleared()){
            clearCache()
            UserSession.setCacheCleared(true)
        }
    }

    private fun initSdkConfig() {
        val builder = l_2.b()
        builder.c = true
        builder.a = 3
        builder.b = 4
        builder.e = "TapTap"

        // The config is built only after all four fields are set, then passed through y1.a to
        // j_2.a.
        val config = builder.a()
        j_2.a(y1.a(config))
    }

    /**
     * Allows two retries for a failed request and binds OkGo to this Application.
     */
    private fun initOkGo(){
        //网络请求配置
        OkGo.getInstance().setRetryCount(2).init(this)
    }

    @SuppressLint("MissingPermission")
    private fun initRegister() {

        // Runs on the IO dispatcher under scope, so onCreate does not wait through the 5-second
        // delay.
        scope.launch {
            // 条件不满足时等待5秒后再检查一次
            if (!UserSession.canRegister()) {
                delay(5000L)
            }
            // There is only one retry: if canRegister is still false after the wait, the coroutine
            // ends without building the map.
            if(UserSession.canRegister()){
                //一、基础参数
                val maps = BaseBodyMap()
                // INSTANCE is already set, because onCreate assigns it before calling
                // initRegister.
                maps.put("uuid", DeviceIds.getDeviceId(INSTANCE).toString())

                // Logs the map when only uuid has been added, before the empty fields and the
                // signing step.
                Log.d(TAG, "maps = " + maps)

                try {
                    maps.put("iccid", "")
                    maps.put("imsi", "")
                    maps.put("imei", "")
                    maps.put("mac_address", "")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Called last, with the map itself as the argument, after every field has been
                // put.
                maps.putSign(maps)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first so that getContext() works for everything initialized below.
        INSTANCE = this
        initSdkConfig()

        // 初始化MMKV
        MMKV.initialize(this)

        initOkGo()

        registerLifecycleObserver()

        // initRegister only launches its coroutine and returns, so initPrivacyConsent runs at
        // once, possibly before the coroutine's first canRegister check.
        initRegister()

        initPrivacyConsent()

        // 对第三方一些activity取消屏幕适配
        AutoSizeConfig.getInstance()
            .getExternalAdaptManager()
            .addCancelAdaptOfActivity(Stub_Activity::class.java)
            .addCancelAdaptOfActivity(Stub_SingleTask_Activity::class.java)
            .addCancelAdaptOfActivity(Stub_SingleTask_Activity_T::class.java)
            .addCancelAdaptOfActivity(Stub_Standard_Activity::class.java)
            .addCancelAdaptOfActivity(Stub_Standard_Activity_T::class.java)
            .addCancelAdaptOfActivity(Stub_Standard_Landscape_Activity::class.java)
            .addCancelAdaptOfActivity(Stub_Standard_Portrait_Activity::class.java)
            .addCancelAdaptOfActivity(AppPrivacyPolicyActivity::class.java)
            .addCancelAdaptOfActivity(AppDetailInfoActivity::class.java)
            .addCancelAdaptOfActivity(TTDelegateActivity::class.java)
            .addCancelAdaptOfActivity(JumpKllkActivity::class.java)
            .addCancelAdaptOfActivity(DownloadTaskDeleteActivity::class.java)
            .addCancelAdaptOfActivity(JumpUnknownSourceActivity::class.java)

    }


    /** 应用是否已进入后台 */
    var wentToBackground = false

    // 应用进入后台的时间
    var backgroundTime: Long = 0L
    // 监听应用前后台切换
    private fun registerLifecycleObserver() {
        // Observes ProcessLifecycleOwner, whose ON_START and ON_STOP describe the app as a whole
        // rather than a single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {

                    Lifecycle.Event.ON_STOP -> {
                        Log.d(TAG, "onStateChanged: ON_STOP")
                        // Stores epoch milliseconds, the unit that the ON_START branch passes to
                        // getTimeSpanByNow.
                        backgroundTime = TimeUtils.getNowMills()
                        wentToBackground = true
                    }

                    // On the first ON_START of the process, backgroundTime is still 0L because no
                    // ON_STOP has happened yet.
                    Lifecycle.Event.ON_START -> {
                        // 应用在前台
                        Log.d(TAG, "onStateChanged: ON_START")
                        //比较距上次退出到主页的时间
                        var timeSpan = TimeUtils.getTimeSpanByNow(backgroundTime, TimeConstants.MSEC)
                        Log.d(TAG, "onStateChanged:1 $timeSpan")
                        // Makes timeSpan the magnitude, so the range check below does not depend on
                        // the sign of the difference.
                        if (timeSpan < 0) {
                            timeSpan *= -1
                        }
                        // On the first start the span is the whole current epoch time in
                        // milliseconds, far above one day, so the branch below is skipped.
                        Log.d(TAG, "onStateChanged:2 $timeSpan")
                        //退出到主页大于30s且小于24h
                        if (timeSpan > 30 * TimeConstants.SEC && timeSpan < TimeConstants.DAY) {
                            // Reached only when 30,000 < timeSpan < 86,400,000. For example, 45,000
                            // logs, but exactly 30,000 or 86,400,000 does not.
                            Log.d(TAG, "onStateChanged: 插页广告30s")
                        }
                        // Cleared on every ON_START whatever the span, so it is true only between
                        // a process ON_STOP and the next ON_START.
                        wentToBackground = false
                    }

                    else -> {}
                }
            },
        )
    }




}
