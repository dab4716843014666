package com.britelin.dsaixz.ui.activity

import android.util.Log

object LogUtils {
    /** Logs msg with the throwable's stack trace at error level under tag. */
    fun error(msg: String, throwable: Throwable, tag: String) {
        Log.e(tag, msg, throwable)
    }
}
