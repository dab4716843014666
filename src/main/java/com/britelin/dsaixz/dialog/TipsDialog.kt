/*
 * Centered informational dialog with a single button, ivBackYES, that only dismisses it and
 * reports nothing back to the caller.
 */
package com.britelin.dsaixz.dialog

import android.view.Gravity
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.databinding.DialogTipsBinding

class TipsDialog : BaseDialogFragment<DialogTipsBinding>() {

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
            ivBackYES.setOnClickListener {
                dismissAllowingStateLoss()
            }
        }
    }
}
