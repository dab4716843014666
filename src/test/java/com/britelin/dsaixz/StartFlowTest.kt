/*
 * Robolectric tests of the launch flow: clearing stored data once, the privacy dialog on the
 * splash screen, the splash ad, the move to MainActivity, its bottom navigation and the permission
 * prompts on later launches. The splash is started through AppStartTest's helpers, and the privacy
 * dialog is taken as the last AgreeDialog in the splash's fragment manager. Timing comes from
 * advancing the paused main looper's fake clock with idle, so whether a check sits before or after
 * a given idle decides whether a posted step has run. Started screens are read one at a time from
 * the shadow application's queue.
 */
package com.britelin.dsaixz

import android.Manifest
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.LanguageUtils
import com.britelin.dsaixz.dialog.AgreeDialog
import com.britelin.dsaixz.ui.activity.MainActivity
import com.britelin.dsaixz.ui.activity.SplashActivity
import com.britelin.dsaixz.ui.activity.WebActivity
import com.britelin.dsaixz.ui.fragment.HistoryFragment
import com.britelin.dsaixz.ui.fragment.HomeFragment
import com.britelin.dsaixz.ui.fragment.PersonalFragment
import com.bytedance.sdk.openadsdk.TTAdSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import session.UserSession
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * Runs the tasks that fall due within ms of fake time; with 0, only those already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun startSplash() = AppStartTest.startApp() as SplashActivity

    private fun agreeDialog(splash: SplashActivity) =
        splash.supportFragmentManager.fragments.filterIsInstance<AgreeDialog>().last()

    /**
     * Removes the oldest started intent and gives its class name, or null if nothing was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun firstStartClearsStoreOnce() {
        // The application's own start already cleared the store, so a second onCreate keeps 30
        // points; once the flag is reset, onCreate wipes the points and sets the flag again.
        assertTrue(UserSession.isCacheCleared())
        UserSession.points = 30
        (app as MyApp).onCreate()
        assertEquals(30, UserSession.points)

        UserSession.setCacheCleared(false)
        (app as MyApp).onCreate()
        assertEquals(0, UserSession.points)
        assertTrue(UserSession.isCacheCleared())
    }

    @Test
    fun agreeShowsSplashAdThenMainAndLaterStartSkipsDialog() {
        val splash = startSplash()
        // 100 ms after agreeing, the flag is stored, the ad SDK is initialised and the splash
        // container shows the ad view, but MainActivity has not started yet.
        agreeDialog(splash).binding.firstConfirm.performClick()
        idle(100)
        assertTrue(UserSession.isPrivacyAgreed())
        assertTrue(TTAdSdk.isInitSuccess())
        assertEquals("广告", (splash.binding.splashContainer.getChildAt(0) as TextView).text)
        assertNull(nextStarted())

        // At 3000 ms CSJSplashAd's close callback fires, MainActivity starts and the splash
        // finishes.
        idle(3000)
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertTrue(splash.isFinishing)

        // Once agreed, a new splash shows no dialog and reaches MainActivity within 3500 ms.
        val later = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(3500)
        assertTrue(later.supportFragmentManager.fragments.none { it is AgreeDialog })
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    @Test
    fun backOnTheSplashGoesOnToMainOnlyOnceAgreed() {
        val splash = AppStartTest.startAppController()
        // Returning before agreement must start nothing; after agreeing, the same pause and resume
        // starts MainActivity before the ad's 3000 ms close.
        splash.pause().resume() // back from a privacy page
        assertNull(nextStarted())
        agreeDialog(splash.get() as SplashActivity).binding.firstConfirm.performClick()
        idle(100)
        splash.pause().resume() // back from the splash ad's landing page
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    @Test
    fun firstStartAppliesLanguageIgnoresBackAndDisagreeCloses() {
        // The language is applied during the first splash start. Back down and up must not finish
        // the splash, while cancel finishes it without storing agreement.
        assertFalse(LanguageUtils.isAppliedLanguage())
        val splash = startSplash()
        assertTrue(LanguageUtils.isAppliedLanguage())

        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(splash.isFinishing)

        agreeDialog(splash).binding.firstCancel.performClick()
        assertTrue(splash.isFinishing)
        assertFalse(UserSession.isPrivacyAgreed())
    }

    @Test
    fun privacyLinksOpenWebPagesWithTitles() {
        val splash = startSplash()
        val links = agreeDialog(splash).binding
        // Each link must open WebActivity whose title is the matching string and whose WebView
        // loaded the intent's url.
        for ((link, title) in listOf(links.privacyText1 to R.string.privacy_policy, links.privacyText2 to R.string.user_agreement)) {
            link.performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            assertEquals(splash.getString(title), web.binding.tvTitle.text.toString())
            assertEquals(intent.getStringExtra("url"), shadowOf(web.binding.webView).lastLoadedUrl)
        }
    }

    @Test
    fun mainStartsOnHomeAndBottomNavigationSwitches() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.r) is HomeFragment)
        // The fragment in the container is checked after each tap; the last pair returns to
        // HomeFragment, covering the switch back.
        for ((item, page) in listOf(R.id.J to HistoryFragment::class, R.id.L to PersonalFragment::class, R.id.K to HomeFragment::class)) {
            main.findViewById<View>(R.id.b).findViewById<View>(item).performClick()
            idle()
            assertTrue(page.isInstance(main.supportFragmentManager.findFragmentById(R.id.r)))
        }
    }

    @Test
    fun launchesAskLocationThenStorageThenNothing() {
        // Each round launches another MainActivity on the same application. The first shows a
        // dialog by 2 s and requests coarse location 2 s later, the second does the same for
        // storage, and the third shows no new dialog and requests nothing.
        for (permission in listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, null)) {
            val before = ShadowDialog.getLatestDialog()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle(2000)
            val note = ShadowDialog.getLatestDialog()
            if (permission == null) assertSame(before, note) else assertTrue(note is AlertDialog && note.isShowing)
            // No permission is requested while the dialog shows; the request comes only after the
            // second wait.
            assertNull(shadowOf(main).lastRequestedPermission)
            idle(2000)
            assertEquals(permission, shadowOf(main).lastRequestedPermission?.requestedPermissions?.single())
        }
    }
}
