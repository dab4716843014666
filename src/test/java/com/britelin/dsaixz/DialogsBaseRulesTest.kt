/*
 * Robolectric tests of the dialog bases and small rules: which confirm buttons call back, the
 * email dialog's copy and send paths, a system dialog's window params, the layout's touch
 * interception, request signing, URL map order and when the keyboard hides. WebActivity started
 * without extras serves as the host for dialog fragments.
 */
package com.britelin.dsaixz

import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.EditText
import com.britelin.dsaixz.base.BaseDialogFragment
import com.britelin.dsaixz.base.BaseSystemDialog
import com.britelin.dsaixz.base.CustomConstraintLayout
import com.britelin.dsaixz.databinding.DialogTipsBinding
import com.britelin.dsaixz.dialog.CloseDialog
import com.britelin.dsaixz.dialog.EmailDialog
import com.britelin.dsaixz.dialog.JumpAdDialog
import com.britelin.dsaixz.dialog.TipsDialog
import com.britelin.dsaixz.net.base.BaseBodyMap
import com.britelin.dsaixz.ui.activity.WebActivity
import com.britelin.dsaixz.utils.kt.isShouldHideKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import utils.SignUtil

@RunWith(RobolectricTestRunner::class)
class DialogsBaseRulesTest {
    /**
     * WebActivity without a "url" extra loads nothing, which makes it a plain host. Being lazy, it
     * is built only by tests that use it.
     */
    private val host by lazy { Robolectric.buildActivity(WebActivity::class.java).setup().get() }

    /**
     * Idling runs the show transaction, so the fragment's view and binding exist before the test
     * touches them.
     */
    private fun <D : BaseDialogFragment<*>> show(dialog: D): D =
        dialog.also { it.show(host.supportFragmentManager, null); ShadowLooper.idleMainLooper() }

    /**
     * Every button tested must close its dialog. After the click and idle, the fragment is no
     * longer added.
     */
    private fun BaseDialogFragment<*>.tap(button: View) {
        button.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(isAdded)
    }

    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    /**
     * A minimal BaseSystemDialog with fixed TOP gravity and a 300x200 size, so the test can check
     * that the window takes them.
     */
    private class TopDialog(context: Context) : BaseSystemDialog<DialogTipsBinding>(context) {
        override fun init() {}
        override fun createParams() = SystemDialogParams().gravity(Gravity.TOP).size(300, 200)
    }

    @Test
    fun confirmDialogsAnswerOnlyOnYesAndAllDismiss() {
        val answers = mutableListOf<String>()
        show(CloseDialog { answers += "close $it" }).run { tap(binding.ivBackNO) }
        show(CloseDialog { answers += "close $it" }).run { tap(binding.ivBackYES) }
        show(JumpAdDialog().apply { callback = { answers += "jump $it" } }).run { tap(binding.ivBackNO) }
        show(JumpAdDialog().apply { callback = { answers += "jump $it" } }).run { tap(binding.ivBackYES) }
        show(TipsDialog()).run { tap(binding.ivBackYES) }
        // Only YES buttons call back, with true. NO closes without a callback, so four confirm
        // taps record two answers.
        assertEquals(listOf("close true", "jump true"), answers)
    }

    @Test
    fun emailDialogCopiesAddressReportsMissingMailAppAndCloses() {
        val dialog = show(EmailDialog())
        val toasts = ShadowToast.shownToastCount()
        dialog.binding.ivCopy.performClick()
        // The copy button puts tvText on the clipboard and shows one toast.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(dialog.binding.tvText.text.toString(), clip)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())

        // With checkActivities(true), startActivity throws when no activity matches the intent.
        // sendFeedbackEmail therefore takes its no-mail-app path and shows a second toast.
        shadowOf(app).checkActivities(true)
        dialog.sendFeedbackEmail()
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        dialog.tap(dialog.binding.ivClose)
    }

    @Test
    fun systemDialogWindowTakesParamsAsOverlay() {
        // The dialog is shown from the application context. The asserts check the gravity, the
        // size and the overlay window type.
        val dialog = TopDialog(app).apply { show() }
        ShadowLooper.idleMainLooper()
        val attrs = dialog.window!!.attributes
        assertEquals(Gravity.TOP, attrs.gravity)
        assertEquals(300 to 200, attrs.width to attrs.height)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, attrs.type)
        assertTrue(dialog.isShowing && dialog.binding.root.isAttachedToWindow)
    }

    @Test
    fun layoutInterceptsOnlyMovesPastTouchSlop() {
        val layout = CustomConstraintLayout(app, Robolectric.buildAttributeSet().build())
        val slop = ViewConfiguration.get(app).scaledTouchSlop
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 100f)))
        // DOWN never intercepts. A MOVE exactly slop away on both axes does not, but slop plus one
        // on either axis does.
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100f + slop, 100f - slop)))
        assertTrue(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100f, 101f + slop)))
        assertTrue(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 99f - slop, 100f)))
    }

    @Test
    fun signDependsOnParamsAndDeviceOnly() {
        val params = mapOf<String?, String?>("a" to "1", "b" to "2")
        val body = BaseBodyMap()
        val sign = body.putSign(params)
        assertTrue(sign.matches(Regex("[0-9A-F]{32}")))
        assertEquals(sign, body["sign"])
        val ignored = mapOf<String?, String?>("sign" to "x", "content" to "y", "keyword" to "z", "e" to "")
        assertEquals(sign, BaseBodyMap().putSign(params + ignored))
        assertNotEquals(sign, BaseBodyMap().putSign(params + ("b" to "3")))
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit().clear().commit()
        assertNotEquals(sign, BaseBodyMap().putSign(params))
    }

    @Test
    fun urlMapIsSortedByKey() {
        val map = linkedMapOf<String?, String?>("c" to "x y", "a" to "1", "b" to null)
        // Keys come out sorted whatever their insertion order, and null b becomes empty.
        // URLEncoder turns the space into +.
        assertEquals("a=1&b=&c=x y", SignUtil.formatUrlMap(map, false))
        assertEquals("a=1&b=&c=x+y", SignUtil.formatUrlMap(map, true))
    }

    @Test
    fun keyboardHidesOnlyForTouchOutsideEditText() {
        // Unattached, the field's window location is (10, 20), so it covers x 10 to 109 and y 20
        // to 69. The point (200, 40) lies outside and (50, 40) inside. A null view is not an
        // EditText, so it never hides.
        val edit = EditText(host).apply { layout(10, 20, 110, 70) }
        assertTrue(isShouldHideKeyboard(edit, event(MotionEvent.ACTION_DOWN, 200f, 40f)))
        assertFalse(isShouldHideKeyboard(edit, event(MotionEvent.ACTION_DOWN, 50f, 40f)))
        assertFalse(isShouldHideKeyboard(null, event(MotionEvent.ACTION_DOWN, 200f, 40f)))
    }
}
