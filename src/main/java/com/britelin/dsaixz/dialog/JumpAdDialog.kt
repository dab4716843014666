/*
 * Centered confirmation dialog in which only the positive button reports back, through the
 * optional callback.
 */
package com.britelin.dsaixz.dialog

import android.view.Gravity
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.databinding.DialogJumpAdBinding

class JumpAdDialog : BaseDialogFragment<DialogJumpAdBinding>() {

    var callback: ((Boolean) -> Unit)? = null

    override fun createParams(): DialogParams {
        return DialogParams().apply {
            gravity = Gravity.CENTER
        }
    }

    override fun initView() {
        initListener()
    }

    fun initListener() {
        binding.apply {
            ivBackNO.setOnClickListener {
                // The negative button closes the dialog without calling callback. When callback is
                // null, the positive button also just dismisses.
                dismissAllowingStateLoss()
            }
            ivBackYES.setOnClickListener {
                callback?.invoke(true)
                dismiss()
            }
        }
    }
}
