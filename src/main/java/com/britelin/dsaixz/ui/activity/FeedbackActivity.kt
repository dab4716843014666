/*
 * Collects a feedback form (a type picked from a spinner, free-text content, name and phone) and
 * sends it through ApiClient.loginApi.feedback, then shows either the server's tip or an error in
 * a modal dialog. initView wires the spinner listener that stores the picked label in
 * feedbackType, a watcher that refreshes the character count, and the submit button. Each tap
 * passes through onSubmitClick, which checks for content and a five-second throttle before
 * performFeedback launches the request in lifecycleScope.
 */
package com.britelin.dsaixz.ui.activity

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivityFeedbackBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient
import java.util.concurrent.TimeUnit

class FeedbackActivity : BaseActivity<ActivityFeedbackBinding>() {
    val TAG = "FeedbackActivity-TAG"
    var feedbackType: String = ""

    override fun initView() {
        //1.Spinner实例化
        val spinner = mBinding.tvSpinner1
        //2.准备数据源
        val data = arrayListOf("功能异常", "功能建议", "内容举报")
        //3.数组适配器
        val adapter = ArrayAdapter(this, R.layout.item_spinner, data)
        //4.设置下拉列表样式
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
        spinner.adapter = adapter
        // feedbackType stays empty until the listener reports a selection, so the submitted type
        // depends on that callback having run.
        spinner.setSelection(0) //根据索引设置默认

        //5.设置选择监听
        spinner.onItemSelectedListener = SpinnerItemSelectedListener()

        mBinding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val length = s?.length ?: 0
                // The count is display only: typing 37 characters shows "37/200", and nothing here
                // stops input beyond 200.
                mBinding.tvWordCount.text = "$length/200"
            }
        })
        //提交按钮逻辑
        mBinding.tvSubmit.setOnClickListener {
            onSubmitClick(it)
        }
    }

    /**
     * Starting at 0 makes the first tap always pass, since elapsed then equals the current epoch
     * time.
     */
    var lastSubmitTime = 0L

    private fun showDialog(msg: String, title: String = "提示") {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(msg)
        // The dialog can only be closed with its button, whose empty handler just lets the default
        // dismissal happen.
        builder.setCancelable(false)
        builder.setPositiveButton("确认") { _, _ -> }
        builder.show()
    }

    fun onSubmitClick(v: View) {
        // Length is not trimmed, so content made only of spaces passes this check.
        if (mBinding.etContent.text.length > 0) {
            val now = System.currentTimeMillis()
            val elapsed = now - lastSubmitTime
            // The comparison is strict: an accepted tap at 1000 ms followed by one at 5999 ms
            // gives 4999, which is rejected. Only accepted taps reset the timer, and it is reset
            // before the request, so a failed request still counts toward the wait.
            if (elapsed > TimeUnit.SECONDS.toMillis(5)) {
                lastSubmitTime = now
                performFeedback()
            } else {
                showDialog("请稍后再试")
            }
        } else {
            showDialog("反馈内容不能为空")
        }
    }

    inner class SpinnerItemSelectedListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            //2.获取数据源信息
            val data = parent?.getItemAtPosition(position).toString()
            //3.区分不同组件
            if (parent?.id == mBinding.tvSpinner1.id) {
                // The id check keeps this listener from writing feedbackType for any other spinner
                // it might be attached to.
                feedbackType = data
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

    }

    fun performFeedback() {
        lifecycleScope.launch {
            try {
                // 在IO线程执行网络请求
                val response = withContext(Dispatchers.IO) {
                    ApiClient.loginApi.feedback(
                        mapOf(
                            "type" to feedbackType,
                            "content" to mBinding.etContent.text.toString(),
                            "name" to mBinding.etName.text.toString(),
                            "phone" to mBinding.etPhone.text.toString()
                        )
                    )
                }
                // 在主线程更新UI
                Log.e(TAG, "response=$response")
                // After withContext returns, the coroutine resumes on the lifecycleScope
                // dispatcher, so the dialog is built on the main thread.
                showDialog(response.tip)
            } catch (e: Exception) {
                // On failure the error is logged and the user told.
                Log.e(TAG, "e = $e")
                Log.e(TAG, "请求失败: ${e.message}")
                showDialog("网络出错，请重试")
            }
        }
    }
}
