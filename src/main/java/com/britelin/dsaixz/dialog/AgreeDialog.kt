/*
 * Consent dialog whose two buttons report the choice through callback and then close it. Its two
 * text views open WebActivity to show a document.
 */
package com.britelin.dsaixz.dialog

import android.content.Intent
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.databinding.DialogFirstStartBinding
import com.britelin.dsaixz.ui.activity.WebActivity

class AgreeDialog : BaseDialogFragment<DialogFirstStartBinding>() {

    var callback: ((Boolean) -> Unit)? = null

    /**
     * Both cancel flags are off, so the answer comes from the two buttons below.
     */
    override fun createParams(): DialogParams {
        return DialogParams().apply {
            cancelable = false
            canceledOnTouchOutside = false
        }
    }

    override fun initView() {
        initListener()
    }

    fun initListener() {
        binding.apply {
            firstCancel.setOnClickListener {
                // If callback was never set, the click only dismisses. Otherwise callback is
                // invoked before dismissal, with false here and true for confirm.
                callback?.invoke(false)
                dismissAllowingStateLoss()
            }
            firstConfirm.setOnClickListener {
                callback?.invoke(true)
                dismissAllowingStateLoss()
            }
            privacyText2.setOnClickListener {
                // Passes the page title and address as extras named title and url. This dialog
                // stays open underneath.
                startActivity(
                    Intent(context, WebActivity::class.java).putExtra("title", getString(R.string.user_agreement))
                        .putExtra("url", "https://agreements.example/user_agreement.html")
                )
            }
            privacyText1.setOnClickListener {
                startActivity(
                    Intent(context, WebActivity::class.java)
                        .putExtra("title", getString(R.string.privacy_policy))
                        .putExtra("url", "https://agreements.example/privacy_policy.html")
                )
            }
        }

    }
}
