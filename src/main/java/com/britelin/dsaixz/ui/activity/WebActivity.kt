package com.britelin.dsaixz.ui.activity

import android.webkit.WebViewClient
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivityWebBinding

/**
 * Shows the extra "title" above a WebView that loads the extra "url".
 */
class WebActivity : BaseActivity<ActivityWebBinding>() {

    override fun initView() {
        binding.tvTitle.text = intent.getStringExtra("title")
        // 页面内的链接留在本页打开，不跳外部浏览器
        binding.webView.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { binding.webView.loadUrl(it) }
    }
}
