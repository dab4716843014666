/*
 * Robolectric UI tests for the history list, the personal page and the about screen, run on a
 * screen tall enough that every asserted list row is laid out as a child view, since RecyclerView
 * only creates views for rows that fit. Most steps start from MainActivity through the shared open
 * helper, tap a bottom-navigation item with tab and work on the single fragment of the wanted
 * type. Screens the app starts are then built with openStarted from the next intent the shadow
 * application recorded. Records come from DbHelper inserts and user data from UserSession fields
 * set before the fragment is created.
 */
package com.britelin.dsaixz

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.britelin.dsaixz.dialog.EmailDialog
import com.britelin.dsaixz.ui.activity.AboutActivity
import com.britelin.dsaixz.ui.activity.MainActivity
import com.britelin.dsaixz.ui.activity.ResultActivity
import com.britelin.dsaixz.ui.activity.WebActivity
import com.britelin.dsaixz.ui.fragment.HistoryFragment
import com.britelin.dsaixz.ui.fragment.PersonalFragment
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import session.UserSession
import unnamed.DbHelper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HistoryPersonalAboutTest {

    @Test
    fun historyShowsEmptyTipsWhenThereAreNoRecords() {
        // With an empty database, both tip views are shown.
        val history = tab<HistoryFragment>(R.id.J).binding
        assertEquals(View.VISIBLE, history.tvTips.visibility)
        assertEquals(View.VISIBLE, history.ivTips.visibility)
    }

    @Test
    fun historyListsNewestTenAndShowsASavedAnswer() {
        val db = DbHelper(app)
        // 0..10 inserts 11 records, t0 to t10, so the list below shows ten of them newest first:
        // t10 down to t1, and t0 drops out.
        for (i in 0..10) db.insert(mapOf("title" to "t$i"), "r$i")
        val history = tab<HistoryFragment>(R.id.J).binding
        assertEquals(View.GONE, history.tvTips.visibility)
        // Each of the two ad containers holds exactly one child once the page is shown.
        assertEquals(listOf(1, 1), listOf(history.flContent.childCount, history.flContent2.childCount))
        val rows = history.recordsRecyclerView
        assertEquals(10, rows.adapter!!.itemCount)
        assertEquals((10 downTo 1).map { "t$it" }, (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })

        // Child 1 is the second row, t9, so the result screen must show that record's title and
        // its saved answer r9, with the model extra 0.
        rows.getChildAt(1).performClick()
        val result = openStarted<ResultActivity>()
        assertEquals(0, result.intent.getIntExtra("model", -1))
        assertEquals("t9", result.binding.tvTitle.text.toString())
        assertEquals("r9", result.binding.tvResult.text.toString())
        assertEquals(View.VISIBLE, result.binding.tvCopy.visibility)
        // Tapping copy puts the shown result on the system clipboard.
        result.binding.tvCopy.performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("r9", clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun personalShowsTheGuestAndEarnsPointsFromTheRewardVideo() {
        // Both values are ten characters and only the first eight are shown: "abcdefghij" becomes
        // "游客abcdefgh", and "1234567890" becomes "Id: 12345678".
        UserSession.nickName = "abcdefghij"
        UserSession.userId = "1234567890"
        UserSession.points = 5
        val fragment = tab<PersonalFragment>(R.id.L)
        val personal = fragment.binding
        assertEquals("游客abcdefgh", personal.tvUserName.text.toString())
        assertEquals("Id: 12345678", personal.tvUserId.text.toString())
        assertEquals("5", personal.tvPoints.text.toString())
        assertEquals(listOf(1, 1), listOf(personal.flContent.childCount, personal.flContent2.childCount))

        // Idling lets the reward video run through its callbacks, adding 20 points: 5 becomes 25,
        // both on screen and in UserSession.
        personal.tvGetPoints.performClick(); idle()
        assertEquals("25", personal.tvPoints.text.toString())
        assertEquals(25, UserSession.points)
        // The fragment's private listener is read by reflection to replay a later video that is
        // skipped and then closed; the balance must stay 25.
        val video = PersonalFragment::class.java.getDeclaredField("rewardInteractionListener")
            .apply { isAccessible = true }.get(fragment) as TTRewardVideoAd.RewardAdInteractionListener
        video.onSkippedVideo(); video.onAdClose() // a later video, skipped
        assertEquals(25, UserSession.points)

        personal.tvPrivacyPolicy.performClick()
        // openStarted builds each started screen, so a page that fails to create fails the test
        // here.
        val privacy = openStarted<WebActivity>()
        assertEquals("隐私政策", privacy.binding.tvTitle.text.toString())
        assertTrue(privacy.intent.getStringExtra("url")!!.endsWith("privacy_policy.html"))
        personal.tvUserAgreement.performClick()
        val agreement = openStarted<WebActivity>()
        assertEquals("用户协议", agreement.binding.tvTitle.text.toString())
        assertTrue(agreement.intent.getStringExtra("url")!!.endsWith("user_agreement.html"))
        personal.tvAbout.performClick()
        openStarted<AboutActivity>()
    }

    @Test
    fun aboutShowsVersionFeedbackDialogAndFilingLink() {
        val about = open<AboutActivity>(Intent(app, AboutActivity::class.java))
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // The version line is a string resource, one space and the versionName from the package
        // manager.
        assertEquals(app.getString(R.string.H) + " " + versionName, about.binding.version.text.toString())

        // The feedback dialog is shown through a fragment transaction, so the looper must idle
        // before it can be found by its tag "Email".
        about.binding.llFeedback.performClick(); idle()
        val email = about.supportFragmentManager.findFragmentByTag("Email") as EmailDialog
        assertTrue(email.dialog!!.isShowing)
        email.binding.ivCopy.performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(email.binding.tvText.text.toString(), clip.primaryClip!!.getItemAt(0).text.toString())
        // Closing needs another idle before the fragment is removed from the manager.
        email.binding.ivClose.performClick(); idle()
        assertFalse(email.isAdded)

        about.binding.icpFilings.performClick()
        // The filing link must open WebActivity with exactly this URL.
        assertEquals("https://beian.miit.gov.cn/", openStarted<WebActivity>().intent.getStringExtra("url"))
    }

    /**
     * Runs only main-looper tasks already due and does not advance the fake clock, so delayed
     * posts stay queued.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Opens a new MainActivity on each call, taps the item inside view b and idles so the fragment
     * switch commits; single() fails if no fragment or several of type T are attached.
     */
    private inline fun <reified T : Fragment> tab(item: Int): T {
        val main = open<MainActivity>(Intent(app, MainActivity::class.java))
        main.findViewById<View>(R.id.b).findViewById<View>(item).performClick()
        idle()
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }
}
