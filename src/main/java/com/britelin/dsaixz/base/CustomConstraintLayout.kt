/*
 * Layout that lets touches pass to its children until a drag moves farther than the system touch
 * slop, then takes over the gesture.
 */
package com.britelin.dsaixz.base

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 滑动距离超过阈值时拦截事件
 */
class CustomConstraintLayout(context: Context, attribute: AttributeSet) :
    ConstraintLayout(context, attribute) {

    private val touchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop }
    private var downX = 0f
    private var downY = 0f
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used, so the distance does not depend on where this
                // layout sits.
                downX = ev.rawX;downY = ev.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val moveX = Math.abs(ev.rawX - downX)
                val moveY = Math.abs(ev.rawY - downY)
                val result =
                    moveX > getScaleTouchSlop() || moveY > getScaleTouchSlop()
                //在X和Y方向移动不是很大的时候直接将事件传递给子VIEW
                Log.d("TAG", "onInterceptTouchEvent: $result")
                // With a slop of 16 px, a move of 10 px across and 20 px down returns true. The
                // children then get ACTION_CANCEL, and this layout's onTouchEvent receives the
                // rest of the gesture.
                return result
            }
        }
        return false
    }

    private fun getScaleTouchSlop(): Int {
        return touchSlop
    }
}
