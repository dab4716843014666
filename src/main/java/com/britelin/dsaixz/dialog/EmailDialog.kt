/*
 * Dialog that shows the support address and copies it to the clipboard on request.
 * sendFeedbackEmail separately opens a mail app addressed to it. Each action ends in a short
 * toast, and errors are caught rather than thrown.
 */
package com.britelin.dsaixz.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ToastUtils
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.databinding.DialogEmailBinding

class EmailDialog : BaseDialogFragment<DialogEmailBinding>() {

    override fun createParams(): DialogParams {
        return DialogParams().apply {
            canceledOnTouchOutside = false
        }
    }

    override fun initView() {
        setupViews()
    }

    fun setupViews() {
        binding.apply {
            tvText.text = "support@mail.example"
            ivCopy.setOnClickListener {
                //将数据存到剪贴板
                try {
                    // If the fragment has no context, the null result fails the cast, and the
                    // catch shows the failure toast.
                    val clipboardManager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("label", "support@mail.example")
                    clipboardManager.setPrimaryClip(clipData)
                    ToastUtils.showShort(R.string.copy_success)//复制成功
                } catch (e: Exception) {
                    ToastUtils.showShort(R.string.copy_failed)//复制失败
                }
            }
            tvYes.setOnClickListener {
                dismissAllowingStateLoss()
            }
            ivClose.setOnClickListener {
                dismissAllowingStateLoss()
            }
            
        }
    }

    fun sendFeedbackEmail() {
        try {
            // ACTION_SENDTO with a mailto URI targets only mail apps. When none is installed,
            // startActivity throws ActivityNotFoundException and the catch shows a toast instead.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@mail.example")
                putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                putExtra(Intent.EXTRA_TEXT, "")
            }
            startActivity(intent)  
        } catch (e: Exception) {
            ToastUtils.showShort(R.string.send_email_failed)
        }
    }
    
}
