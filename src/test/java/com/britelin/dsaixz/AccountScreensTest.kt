/*
 * Robolectric tests of the feedback, login and cancel (unbind) screens, run against the inherited
 * test server. Each test fills fields and clicks buttons, then checks the request body the server
 * got. It waits for the alert the reply produces and checks what UserSession holds afterward.
 * Local checks show their alert at once. Server replies arrive later, so those alerts are awaited.
 */
package com.britelin.dsaixz

import android.content.DialogInterface
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.britelin.dsaixz.ui.activity.CancelActivity
import com.britelin.dsaixz.ui.activity.FeedbackActivity
import com.britelin.dsaixz.ui.activity.LoginActivity
import com.britelin.dsaixz.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import session.UserSession
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : WithServer() {
    /**
     * Polls through awaitMain until the newest alert reads text. This is needed after a request,
     * because the reply's alert is not up yet when the click returns.
     */
    private fun awaitAlert(text: String) = awaitMain { alertText() == text }

    /**
     * Closes the newest dialog so a later alertText check cannot read the previous message.
     */
    private fun dismissAlert() = (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()

    /**
     * Gives background work 200 ms, then runs main-looper tasks due within 100 ms. It is used
     * before asserting that no further request went out.
     */
    private fun idle() {
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    @Test
    fun feedbackCountsRefusesEmptyTextSendsAndThrottles() {
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        a.binding.tvSubmit.performClick()
        assertEquals("反馈内容不能为空", alertText())
        dismissAlert()

        a.binding.etContent.setText("按钮无反应")
        // Five characters were typed, so the counter reads 5 against the 200 limit.
        assertEquals("5/200", a.binding.tvWordCount.text.toString())
        a.binding.etName.setText("张三")
        a.binding.etPhone.setText("13800000000")
        server.enqueue(reply(tip = "感谢您的反馈"))
        a.binding.tvSubmit.performClick()
        val body = server.next("/api/feedback")
        // The test never picks a type, so 功能异常 is the value the screen sends by default.
        assertEquals(mapOf("type" to "功能异常", "content" to "按钮无反应", "name" to "张三", "phone" to "13800000000"), body)
        awaitAlert("感谢您的反馈")
        dismissAlert()

        // A second submit right after a success is refused locally. The alert shows at once, and
        // the request count stays at 1.
        a.binding.tvSubmit.performClick()
        assertEquals("请稍后再试", alertText())
        idle()
        assertEquals(1, server.requestCount)
    }

    @Test
    fun loginSendsCodeWithCountdownAndSavesTheSessionOnSuccess() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.binding.etPhone.setText("1380000000")
        // The number has ten digits, so it fails the phone check before any request.
        a.binding.tvSend.performClick()
        assertEquals("请填写正确的手机号码", alertText())
        dismissAlert()

        a.binding.etPhone.setText("13800000000")
        server.enqueue(reply(tip = "验证码已发送"))
        a.binding.tvSend.performClick()
        assertEquals(mapOf("phone" to "13800000000"), server.next("/api/verify"))
        awaitAlert("验证码已发送")
        dismissAlert()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // One second into the countdown, the send button shows the remaining seconds as a number.
        // A click during the countdown sends nothing.
        assertTrue(a.binding.tvSend.text.toString().toInt() in 50..59)
        a.binding.tvSend.performClick()
        idle()
        assertEquals(1, server.requestCount)

        a.binding.etCode.setText("123456")
        // A reply with msg "error" must leave both token and phone unsaved.
        server.enqueue(reply(msg = "error", tip = "验证码错误"))
        a.binding.tvSubmit.performClick()
        assertEquals(mapOf("phone" to "13800000000", "code" to "123456"), server.next("/api/loginWithCode"))
        awaitAlert("验证码错误")
        assertNull(UserSession.getToken())
        assertNull(UserSession.phone)
        dismissAlert()

        // On success, the token comes from data and the phone from the field typed earlier.
        server.enqueue(reply(data = """{"token":"tk-phone"}""", tip = "登录成功"))
        a.binding.tvSubmit.performClick()
        server.next("/api/loginWithCode")
        awaitAlert("登录成功")
        assertEquals("tk-phone", UserSession.getToken())
        assertEquals("13800000000", UserSession.phone)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The OK button on the success alert opens MainActivity and finishes the login screen.
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancelSendsCodeToSavedPhoneAndClearsTheSessionOnlyOnSuccess() {
        UserSession.setToken("tk")
        UserSession.phone = "13800000000"
        UserSession.userId = "42"
        val a = Robolectric.buildActivity(CancelActivity::class.java).setup().get()
        idle()
        // After a short idle, each ad container holds one view, and the ad callbacks have logged
        // at error level under the screen's tag.
        assertEquals(1, a.binding.flContent.childCount)
        assertEquals(1, a.binding.flContent2.childCount)
        val errors = ShadowLog.getLogsForTag("BindPhoneActivity-TAG").filter { it.type == Log.ERROR }.map { it.msg }
        assertTrue(errors.toString(), errors.containsAll(listOf("onAdShow", "onAdClose")))

        server.enqueue(reply(tip = "验证码已发送"))
        a.binding.tvSend.performClick()
        // The code request goes to the phone saved in UserSession. The test fills no phone field.
        assertEquals(mapOf("phone" to "13800000000"), server.next("/api/checkPhone"))
        awaitAlert("验证码已发送")
        dismissAlert()

        // An empty code is refused before any request, so the count stays at the one checkPhone
        // call.
        a.binding.tvSubmit.performClick()
        assertEquals("请填写正确的验证码", alertText())
        dismissAlert()
        idle()
        assertEquals(1, server.requestCount)

        a.binding.edCode2.setText("654321")
        server.enqueue(reply(msg = "error", tip = "验证码错误"))
        a.binding.tvSubmit.performClick()
        // Unbinding sends only the code.
        assertEquals(mapOf("code" to "654321"), server.next("/api/unbindPhone"))
        awaitAlert("验证码错误")
        // A failed unbind keeps the session and leaves the screen open.
        assertEquals("tk", UserSession.getToken())
        assertFalse(a.isFinishing)
        dismissAlert()

        server.enqueue(reply(tip = "解绑成功"))
        a.binding.tvSubmit.performClick()
        // Success finishes the screen and clears token, phone and user id.
        awaitMain { a.isFinishing }
        assertNull(UserSession.getToken())
        assertNull(UserSession.phone)
        assertNull(UserSession.userId)

        // A fresh screen's back button leads to MainActivity.
        val back = Robolectric.buildActivity(CancelActivity::class.java).setup().get()
        back.binding.tvBack.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(back).nextStartedActivity.component!!.className)
    }
}
