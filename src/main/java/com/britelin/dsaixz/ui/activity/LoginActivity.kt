/*
 * Runs a phone-and-code login screen. The send button checks the phone field, starts a 60-second
 * countdown and asks the server for the user's status. The submit button posts the phone and code
 * for login. Both requests run on Dispatchers.IO inside lifecycleScope and show the server's tip
 * through showAlert. canSend is shared between the click handler and SendCodeTimer, so another
 * send is possible only after a countdown finishes.
 */
package com.britelin.dsaixz.ui.activity

import android.os.CountDownTimer
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.britelin.dsaixz.MyApp
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.databinding.ActivityLoginBinding
import com.britelin.dsaixz.utils.kt.startActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import device.DeviceUtils
import network.ApiClient
import session.UserSession

class LoginActivity : BaseActivity<ActivityLoginBinding>() {
    private val TAG = "LoginActivity-TAG"
    /**
     * Cleared when a countdown starts and set back only in SendCodeTimer.onFinish, so repeated
     * taps on send are ignored.
     */
    private var canSend: Boolean = true
    /**
     * Held so onDestroy can cancel a countdown that is still running.
     */
    private var sendCodeTimer: CountDownTimer? = null

    // 专门开启一个协程
    //lifecycleScope：与Activity生命周期绑定的协程作用域
    fun performLogin() {
        lifecycleScope.launch {
            try {
                val phone = binding.etPhone.text.toString()
                val code = binding.etCode.text.toString()

                // The device brand is recorded only while no token is stored.
                if (UserSession.getToken().isNullOrEmpty()) {
                    UserSession.setBrand(DeviceUtils.getBrand(MyApp.getContext()).toString())
                }

                // 使用 withContext 在 Dispatchers.IO 线程中执行网络请求
                val response = withContext(Dispatchers.IO) {
                    val params = mapOf(
                        "phone" to phone,
                        "code" to code
                    )
                    ApiClient.loginApi.loginWithCode(params)
                }
                Log.e(TAG, "response=$response")
                // The token and phone are saved only when the tip equals the success text exactly;
                // any other tip is only shown.
                if (response.tip == "登录成功") {
                    UserSession.setToken(response.data["token"].toString())
                    UserSession.phone = phone
                }
                showAlert(response.tip)
            } catch (e: Exception) {
                LogUtils.error("e = ", e, TAG)
                Log.e(TAG, "请求失败: ${e.message}")
                // Network and parsing exceptions alike end here with a generic retry message.
                showAlert("网络出错，请重试")
            }
        }
    }

    private fun performVerifyStatus(phone: String) {
        lifecycleScope.launch {
            try {
                // 使用 withContext 在 Dispatchers.IO 线程中执行网络请求
                val response = withContext(Dispatchers.IO) {
                    val params = mapOf(
                        "phone" to phone
                    )
                    ApiClient.loginApi.verifyUserStatus(params)
                }
                Log.e(TAG, "response=$response")
                showAlert(response.tip)
            } catch (e: Exception) {
                LogUtils.error("e = ", e, TAG)
                Log.e(TAG, "请求失败: ${e.message}")
                showAlert("网络出错，请重试")
            }
        }
    }

    /**
     * 显示提示弹窗
     * @param message 提示信息
     * @param title 弹窗标题，默认为“提示”
     */
    private fun showAlert(message: String, title: String = "提示") {
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle(title)
            setMessage(message)
            setCancelable(false) // 不可点击空白处取消
            setPositiveButton("确认") { _, _ ->
                if (message == "登录成功") {
                    startActivity(MainActivity::class.java)
                    finish()
                }
            }
        }.show()
    }

    private fun startCountDown(millis: Long) {
        // start returns the timer itself, so the stored reference is the running countdown.
        sendCodeTimer = SendCodeTimer(millis, this).start()
    }

    /**
     * 倒计时处理类，给按钮做按钮读秒
     */
    private class SendCodeTimer(millisInFuture: Long, private val activity: LoginActivity) :
        CountDownTimer(millisInFuture, 1000) {
        /**
         * Integer division truncates, so 59,500 ms remaining shows 59.
         */
        override fun onTick(millisUntilFinished: Long) {
            activity.binding.tvSend.text = (millisUntilFinished / 1000).toString()
        }

        override fun onFinish() {
            activity.binding.tvSend.text = "发送"
            activity.canSend = true
        }
    }

    override fun initView() {
        binding.tvSend.setOnClickListener {
            // Only an input of exactly 11 characters passes; anything else shows an error dialog
            // instead of sending.
            if (binding.etPhone.text.isNotEmpty() && binding.etPhone.text.length == 11) {
                // While a countdown is running, taps are dropped with no message.
                if (canSend) {
                    canSend = false
                    startCountDown(60 * 1000)
                    performVerifyStatus(binding.etPhone.text.toString())
                }
            } else {
                showAlert("请填写正确的手机号码")
            }
        }
        binding.tvSubmit.setOnClickListener {
            // Submit does nothing, with no message, unless the phone has 11 characters and a code
            // is entered.
            if (binding.etPhone.text.isNotEmpty() && binding.etPhone.text.length == 11 &&
                binding.etCode.text.isNotEmpty()
            ) performLogin()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from writing to the binding after the activity is gone.
        sendCodeTimer?.cancel()
    }
}
