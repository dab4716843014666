package device

import android.content.Context
import java.util.UUID

object DeviceIds {
    /**
     * A random UUID made on the first call and kept in the app's own "device" preferences, not in
     * MMKV, which MyApp clears once on the first start.
     */
    @Synchronized
    fun getDeviceId(context: Context): String {
        val sp = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return sp.getString("id", null) ?: UUID.randomUUID().toString().also {
            // commit 立即写盘，进程随即被杀也不丢
            sp.edit().putString("id", it).commit()
        }
    }
}
