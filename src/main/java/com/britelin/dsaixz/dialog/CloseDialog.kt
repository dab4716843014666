/*
 * Bottom-centered confirmation dialog that reports only a positive answer to listener.
 */
package com.britelin.dsaixz.dialog

import android.view.Gravity
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.databinding.DialogBackBinding

class CloseDialog(val listener: (Boolean) -> Unit) : BaseDialogFragment<DialogBackBinding>() {

    override fun createParams(): DialogParams {
        return DialogParams().apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
    }

    override fun initView() {
        initListener()
    }

    fun initListener() {
        binding.apply {
            // The negative button closes the dialog without calling listener, so listener is only
            // ever invoked with true.
            ivBackNO.setOnClickListener {
                dismissAllowingStateLoss()
            }
            ivBackYES.setOnClickListener {
                listener.invoke(true)
                dismiss()
            }
        }
    }

    fun reset() {}
}
