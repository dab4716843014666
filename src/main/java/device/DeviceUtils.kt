package device

import android.content.Context
import android.os.Build

object DeviceUtils {
    /** The device's brand, e.g. "google". */
    fun getBrand(context: Context): String = Build.BRAND
}
