/*
 * Shows the about screen, which displays the app's version and offers two actions. When initView
 * runs it fills in the version line and sets up two rows: one opens the email feedback dialog and
 * the other opens WebActivity with a fixed page address.
 */
package com.britelin.dsaixz.ui.activity

import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.databinding.ActivityAboutBinding
import com.britelin.dsaixz.databinding.DialogEmailBinding
import com.britelin.dsaixz.dialog.EmailDialog

class AboutActivity : BaseActivity<ActivityAboutBinding>() {
    var tag = "AboutActivity-TAG"

    override fun initView() {
        showVersion()

        binding.llFeedback.setOnClickListener {
            // The dialog is shown under the tag "Email".
            val fragment: BaseDialogFragment<DialogEmailBinding> = EmailDialog()
            fragment.showDialog(supportFragmentManager, "Email")
            Log.d(tag, "initEvent: 问题反馈")
        }
        binding.icpFilings.setOnClickListener {
            // Passes an empty title and a fixed page address to WebActivity as extras.
            val i = Intent(context, WebActivity::class.java).apply {
                putExtra("title", "")
                putExtra("url", "https://beian.miit.gov.cn/")
            }
            startActivity(i)
        }
    }

    /**
     * 显示版本
     * */
    fun showVersion() {
        // Builds the text from the string resource, one space and the version name that AppUtils
        // reads from the installed package.
        binding.version.text =
            context.getString(R.string.H) + " " + AppUtils.getAppVersionName()
    }
}
