/*
 * Starts the ad SDK. startSdk runs init with the app id only when TTAdSdk reports no successful
 * init, then starts the SDK. init alone configures the SDK without starting it.
 */
package app.ads

import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * 广告SDK的初始化与启动入口。adManager 在初始化前也可取用。
 */
object AdSdkManager {

    // 广告管理器，用于创建广告加载器
    val adManager: TTAdManager
        get() = TTAdSdk.getAdManager()

    // 初始化广告SDK
    fun init(context: Context) {
        val config = TTAdConfig.Builder()
            .appId("YOUR_APP_ID") // 穿山甲应用ID
            .build()
        TTAdSdk.init(context, config)
    }

    // 启动广告SDK；未初始化时先初始化
    fun startSdk(context: Context) {
        // A failed earlier init also reads as false here, so init is tried again before start.
        if (!TTAdSdk.isInitSuccess()) {
            init(context)
        }
        TTAdSdk.start()
    }
}
