package utils

import java.security.SecureRandom

object RandomUtil {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()

    /** n random letters and digits, e.g. for a request's noncestr. */
    fun randomString(n: Int): String = String(CharArray(n) { CHARS[random.nextInt(CHARS.length)] })
}
