package util

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

object DisplayUtils {
    // context 为空时（如 Fragment 已脱离）取系统的屏幕尺寸
    fun getScreenWidth(context: Context?): Int =
        (context?.resources ?: Resources.getSystem()).displayMetrics.widthPixels

    fun getScreenHeight(context: Context?): Int =
        (context?.resources ?: Resources.getSystem()).displayMetrics.heightPixels

    /** Detaches view from its parent, if any, so it can be added elsewhere. */
    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
