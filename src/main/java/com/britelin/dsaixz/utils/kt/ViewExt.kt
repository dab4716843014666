package com.britelin.dsaixz.utils.kt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment

fun startActivity(context: Context, clazz: Class<*>) {
    context.startActivity(Intent(context, clazz))
}

/**
 * Inside an Activity or a Fragment, the member startActivity(Intent) does not take a Class, so a
 * call with a Class lands on these extensions.
 */
// 与上面的顶层函数 JVM 签名相同，需改名
@JvmName("startActivityExt")
fun Context.startActivity(clazz: Class<*>) {
    startActivity(Intent(this, clazz))
}

fun Fragment.startActivity(clazz: Class<*>) {
    startActivity(Intent(requireContext(), clazz))
}

inline fun <reified T : Activity> Context.startActivity() {
    startActivity(Intent(this, T::class.java))
}

fun hideKeyboard(activity: Activity, token: IBinder?) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(token, 0)
}

/**
 * True when view is an EditText and the touch falls outside it. The event's coordinates are
 * relative to the window, as Activity.dispatchTouchEvent gets them.
 */
fun isShouldHideKeyboard(view: View?, event: MotionEvent): Boolean {
    if (view !is EditText) return false
    val loc = IntArray(2)
    view.getLocationInWindow(loc)
    val x = event.x.toInt()
    val y = event.y.toInt()
    return x !in loc[0] until loc[0] + view.width || y !in loc[1] until loc[1] + view.height
}
