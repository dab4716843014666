package session

import android.content.Context

/**
 * Logout: removes everything login saved (token, phone, brand, user id, nick name, level, vip).
 * Privacy consent, launch count, points and the device id stay.
 */
class SessionCleaner(context: Context) {
    fun clear() {
        UserSession.loginKeys.forEach { UserSession.kv.removeValueForKey(it) }
    }
}
