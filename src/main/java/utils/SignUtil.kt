package utils

import java.net.URLEncoder
import java.security.MessageDigest

object SignUtil {
    /** MD5 of s's UTF-8 bytes as 32 lowercase hex digits. */
    fun getMD5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * "k1=v1&k2=v2" with the keys in ascending order; a null value is written as "". With
     * urlEncode the values are URL-encoded as UTF-8, the keys never.
     */
    fun formatUrlMap(map: Map<String?, String?>, urlEncode: Boolean): String =
        map.entries.sortedBy { it.key }.joinToString("&") {
            val value = it.value.orEmpty()
            "${it.key}=${if (urlEncode) URLEncoder.encode(value, "UTF-8") else value}"
        }
}
