package utils

import android.content.Context

object AppInfoUtil {
    /** This app's versionName, or "" when it can't be read. */
    fun getVersionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
}
