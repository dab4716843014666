package session

import com.tencent.mmkv.MMKV

/**
 * The user's saved state, one MMKV key per value. MyApp clears the whole store once on the first
 * start.
 */
object UserSession {
    val kv: MMKV get() = MMKV.defaultMMKV()

    private const val CACHE_CLEARED = "cache_cleared"
    private const val DEVICE_ID = "device_id"
    private const val TOKEN = "token"
    private const val PRIVACY_AGREED = "privacy_agreed"
    private const val LAUNCH_COUNT = "launch_count"
    private const val POINTS = "points"
    private const val NICK_NAME = "nick_name"
    private const val USER_ID = "user_id"
    private const val PHONE = "phone"
    private const val BRAND = "brand"
    private const val USER_LEVEL = "user_level"
    private const val USER_VIP = "user_vip"
    private const val FEED_AD_CLOSED_TIME = "gw_ns"
    private const val FEED_AD2_CLOSED_TIME = "gw_ns2"

    /** The keys that login fills; SessionCleaner removes them on logout. */
    internal val loginKeys = arrayOf(TOKEN, PHONE, BRAND, USER_ID, NICK_NAME, USER_LEVEL, USER_VIP)

    // null 表示删除该键
    private fun putString(key: String, value: String?) {
        if (value == null) kv.removeValueForKey(key) else kv.encode(key, value)
    }

    fun isCacheCleared(): Boolean = kv.decodeBool(CACHE_CLEARED, false)
    fun setCacheCleared(cleared: Boolean) {
        kv.encode(CACHE_CLEARED, cleared)
    }

    /** Device registration may run only after the user agreed to the privacy policy. */
    fun canRegister(): Boolean = isPrivacyAgreed()

    fun getDeviceId(): String? = kv.decodeString(DEVICE_ID)
    fun setDeviceId(id: String) {
        kv.encode(DEVICE_ID, id)
    }

    fun getToken(): String? = kv.decodeString(TOKEN)
    fun setToken(token: String?) = putString(TOKEN, token)

    fun isPrivacyAgreed(): Boolean = kv.decodeBool(PRIVACY_AGREED, false)
    fun setPrivacyAgreed(agreed: Boolean) {
        kv.encode(PRIVACY_AGREED, agreed)
    }

    fun getLaunchCount(): Int = kv.decodeInt(LAUNCH_COUNT, 0)
    fun setLaunchCount(count: Int) {
        kv.encode(LAUNCH_COUNT, count)
    }

    /**
     * No starting balance is granted: a new user has 0, so the first submit offers the reward ad
     * (20 points) before an answer (10 points) can be bought.
     */
    var points: Int
        get() = kv.decodeInt(POINTS, 0)
        set(value) {
            kv.encode(POINTS, value)
        }

    var nickName: String?
        get() = kv.decodeString(NICK_NAME)
        set(value) = putString(NICK_NAME, value)

    var userId: String?
        get() = kv.decodeString(USER_ID)
        set(value) = putString(USER_ID, value)

    /** The phone number that login saved. */
    var phone: String?
        get() = kv.decodeString(PHONE)
        set(value) = putString(PHONE, value)

    fun setBrand(brand: String) {
        kv.encode(BRAND, brand)
    }

    /** 20 is the level logout writes, so a logged-out user reads the same value. */
    var userLevel: Int
        get() = kv.decodeInt(USER_LEVEL, 20)
        set(value) {
            kv.encode(USER_LEVEL, value)
        }

    var userVip: Boolean
        get() = kv.decodeBool(USER_VIP, false)
        set(value) {
            kv.encode(USER_VIP, value)
        }

    /** When the first feed ad was last dismissed, in ms; 0 if never. */
    var feedAdClosedTime: Long
        get() = kv.decodeLong(FEED_AD_CLOSED_TIME, 0L)
        set(value) {
            kv.encode(FEED_AD_CLOSED_TIME, value)
        }

    /** Same as feedAdClosedTime, for the second feed ad. */
    var feedAd2ClosedTime: Long
        get() = kv.decodeLong(FEED_AD2_CLOSED_TIME, 0L)
        set(value) {
            kv.encode(FEED_AD2_CLOSED_TIME, value)
        }
}
