/*
 * Builds the shared request parameter map for API calls and signs it. Construction fills in the
 * product id, empty sid, OS type, device model, device id, app version name, OS release, a
 * 32-character random nonce and a timestamp in seconds. putSign then computes an uppercase MD5
 * signature over a given map and stores it under the sign key. Parameters added after putSign are
 * not covered by that signature.
 */
package com.britelin.dsaixz.net.base

import android.os.Build
import com.blankj.utilcode.util.DeviceUtils
import com.britelin.dsaixz.MyApp
import utils.AppInfoUtil
import device.DeviceIds
import utils.RandomUtil
import utils.SignUtil
import java.security.NoSuchAlgorithmException
import java.util.LinkedHashMap
import java.util.Locale

class BaseBodyMap : HashMap<String?, String?>() {
    private val TAG = "BaseBodyMap"

    /**
     * These properties hold the key names used with put, not the values; note ostype maps to the
     * key "os_type", and vercode is never put.
     */
    var pid: String = "pid" //产品ID
    var sid: String = "sid"
    var version: String = "version"//原生版本：版本号
    var vercode: String = "vercode" //原生版本：版本号
    var sver: String = "sver"//Android版本:版本名称
    var noncestr: String = "noncestr"
    var timestamp: String = "timestamp" //时间戳
    var ostype: String = "os_type"
    var mobile_model: String = "mobile_model" //手机型号
    var sign: String="sign"//签名
    var uuid: String="uuid"

    /**
     * Skips sign, content and keyword, then drops null or empty values, so the empty sid is never
     * signed. The rest are formatted by SignUtil.formatUrlMap in insertion order. That string is
     * prefixed with keyValue=key& before hashing, and the result is both stored and returned.
     */
    fun putSign(paraMap: Map<String?, String?>): String {

        val unsignedMap: MutableMap<String?, String?> = LinkedHashMap()
        val iterator = paraMap.entries.iterator()
        while (iterator.hasNext()) {
            val node: Map.Entry<String?, String?> = iterator.next()
            // Excluding "sign" means calling this again on a map that already holds a signature
            // ignores the old value.
            if (node.key.equals("sign") || node.key.equals("content") || node.key.equals("keyword")) {
                continue
            }
            unsignedMap[node.key] = node.value
        }

        //去除值为空的key
        val nonEmptyMap = LinkedHashMap<String?, String?>()
        unsignedMap.entries.forEach {
            if (!it.value.isNullOrEmpty()){
                nonEmptyMap[it.key]=it.value
            }

        }

        // 签名密钥取自设备ID加盐后MD5的第3到第8位
        val key = SignUtil.getMD5(DeviceIds.getDeviceId(MyApp.getContext()) + "<SIGN_SALT>")
            .substring(3, 8)
        val query = SignUtil.formatUrlMap(nonEmptyMap, false)
        val signValue = try {
            SignUtil.getMD5("keyValue=$key&$query").uppercase(Locale.ROOT)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
        put(sign, signValue)
        return signValue
    }

    init {

        put(pid, "111")
        put(sid,"")
        put(ostype, "1")
        put(mobile_model, DeviceUtils.getModel()) //机型
        putUuid()
        put(version, AppInfoUtil.getVersionName(MyApp.getContext())) //版本号
        put(sver, Build.VERSION.RELEASE)  //版本名称
        // A fresh nonce and timestamp are made per instance, so each request needs its own
        // BaseBodyMap.
        put(noncestr, RandomUtil.randomString(32));//随机字符串
        put(timestamp, (System.currentTimeMillis() / 1000).toString())//时间戳
    }

    private fun putUuid() {
        put(uuid, DeviceIds.getDeviceId(MyApp.getContext()).toString())
    }

}
