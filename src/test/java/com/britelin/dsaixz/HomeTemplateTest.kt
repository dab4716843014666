/*
 * Holds the shared helpers open and openStarted, which the other test classes also use, and
 * Robolectric tests of the home page and the template form. The home test taps each group chip,
 * then every listed template row, and checks that each form opened carries its row's title; it
 * also opens the two cards and dismisses both feed ads. The template test drives one form through
 * field visibility, character counts, validation, the points check, the reward-video dialog and
 * submission. It reads each started intent from the shadow application and the saved record from
 * DbHelper.
 */
package com.britelin.dsaixz

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.britelin.dsaixz.dialog.JumpAdDialog
import com.britelin.dsaixz.dialog.TipsDialog
import com.britelin.dsaixz.ui.activity.MainActivity
import com.britelin.dsaixz.ui.activity.ResultActivity
import com.britelin.dsaixz.ui.activity.TemplateActivity
import com.britelin.dsaixz.ui.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/** Starts the activity that intent names, as Android would, and lets the main looper run. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Activity> open(intent: Intent): T {
    // The class comes from the intent's component, so the intent alone picks the activity and T
    // only casts it; an intent without a component throws here. setup() takes the activity through
    // create, start and resume, and the idle runs what it posted.
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
}

/**
 * nextStartedActivity removes the oldest started intent, so each call reads the next one; when
 * nothing was started, it gives null and the call fails.
 */
internal fun <T : Activity> openStarted(): T = open(shadowOf(app).nextStartedActivity)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HomeTemplateTest {

    @Test
    fun homeGroupsFilterTemplatesAndOpenTheTappedOne() {
        val main = open<MainActivity>(Intent(app, MainActivity::class.java))
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().binding
        val groups = home.groupRecyclerView
        // The group chips, in this order.
        assertEquals(listOf("全部", "职场办公", "学习教育", "生活娱乐"), texts(groups))

        // The first group lists all four templates; openEachRow opens each and checks its title.
        assertEquals(listOf("工作总结", "请假条", "读后感", "生日祝福"), openEachRow(home.sectionRecyclerView))
        // Group 2 narrows the list to one template and group 1 to two; group 0 brings back all
        // four.
        groups.getChildAt(2).performClick(); idle()
        assertEquals(listOf("读后感"), openEachRow(home.sectionRecyclerView))
        groups.getChildAt(1).performClick(); idle()
        assertEquals(listOf("工作总结", "请假条"), openEachRow(home.sectionRecyclerView))
        groups.getChildAt(0).performClick(); idle()
        assertEquals(4, openEachRow(home.sectionRecyclerView).size)

        home.cl1.performClick()
        assertEquals("文章写作", openStarted<TemplateActivity>().binding.tvTitle.text.toString())
        home.cl2.performClick()
        assertEquals("润色改写", openStarted<TemplateActivity>().binding.tvTitle.text.toString())

        // Dismissing the first ad empties its container but leaves the second one's ad in place;
        // then that one is dismissed too.
        dislike(home.flContent)
        assertEquals(1, home.flContent2.childCount)
        dislike(home.flContent2)
    }

    @Test
    fun templateFormSubmitsWithPointsOrOffersTheRewardVideo() {
        // Position 1 shows only the first of the four field sections; position 0 shows all four,
        // checked in the order cl1, cl2, cl5, cl3.
        val single = template(1).binding
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), listOf(single.cl1, single.cl2, single.cl5, single.cl3).map { it.visibility })

        val form = template(0)
        val b = form.binding
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(b.cl1, b.cl2, b.cl5, b.cl3).map { it.visibility })
        assertEquals(1, b.flContent.childCount)
        // The counters count characters against each field's limit: "做了A" is 3 characters, giving
        // "3/200", and the third counter has a limit of 100.
        b.etText1.setText("做了A")
        b.etText5.setText("计划C")
        assertEquals("3/200", b.tvCount1.text.toString())
        assertEquals("0/200", b.tvCount2.text.toString())
        assertEquals("3/100", b.tvCount5.text.toString())
        // With the second field empty, submit shows a TipsDialog and starts nothing.
        b.tvSubmit.performClick(); idle()
        assertNotNull(form.supportFragmentManager.findFragmentByTag("TipsDialog") as? TipsDialog)
        assertNull(shadowOf(app).nextStartedActivity)

        // With all fields filled and option 1 picked, submit opens the JumpAdDialog instead of the
        // result screen; confirming it plays the reward video and brings the balance to 20.
        b.etText2.setText("成果B")
        b.rvRecycler1.getChildAt(1).performClick()
        b.tvSubmit.performClick(); idle()
        val ad = form.supportFragmentManager.findFragmentByTag("JumpAdDialog") as JumpAdDialog
        assertNull(shadowOf(app).nextStartedActivity)
        ad.binding.ivBackYES.performClick(); idle()
        assertEquals(20, UserSession.points)

        // A successful submit costs 10 points, 20 to 10. The prompt joins the three fields into
        // the template's sentence, and the record is saved before the start, so its id, 1 as the
        // first row, rides in the intent.
        b.tvSubmit.performClick(); idle()
        val result = shadowOf(app).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertEquals("请以简洁的风格写一篇工作总结。工作内容：做了A；主要成果：成果B；下一步计划：计划C。", result.getStringExtra("prompt"))
        assertEquals(1, result.getIntExtra("model", -1))
        assertEquals("工作总结", result.getStringExtra("title"))
        val saved = DbHelper(app).load(10).single()
        assertEquals("工作总结", (saved["data"] as Map<*, *>)["title"])
        assertEquals(1L, result.getLongExtra("dbId", -1))
        assertEquals(10, UserSession.points)

        // The next submit spends 10 to 0 and still starts; with 0 left, submit starts nothing and
        // the balance stays 0.
        b.tvSubmit.performClick(); idle()
        assertEquals(0, UserSession.points)
        assertNotNull(shadowOf(app).nextStartedActivity)
        b.tvSubmit.performClick(); idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, UserSession.points)

        // Back starts MainActivity and finishes the form.
        b.tvBack.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(form.isFinishing)
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    // Opens the form for the given position inside the group "职场办公".
    private fun template(position: Int) = open<TemplateActivity>(
        Intent(app, TemplateActivity::class.java).putExtra("groupName", "职场办公").putExtra("position", position)
    )

    // Reads the text of each laid-out child, so every child must be a TextView.
    private fun texts(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    /** Taps every template row and checks the opened form's title is the row's title. */
    private fun openEachRow(list: RecyclerView): List<String> = texts(list).onEachIndexed { i, title ->
        list.getChildAt(i).performClick()
        assertEquals(title, openStarted<TemplateActivity>().binding.tvTitle.text.toString())
    }

    private fun dislike(container: ViewGroup) {
        // The ad is the container's first child; its dismiss control is the child TextView showing
        // "×", and first() fails if none matches.
        val ad = container.getChildAt(0) as ViewGroup
        (0 until ad.childCount).map(ad::getChildAt).first { (it as? TextView)?.text == "×" }.performClick()
        idle()
        assertEquals(0, container.childCount)
    }
}
