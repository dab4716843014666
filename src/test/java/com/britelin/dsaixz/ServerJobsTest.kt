/*
 * Shared network helpers and Robolectric tests of the app's server calls against a MockWebServer.
 * WithServer starts a fresh server before each test and points ApiClient.baseUrl at it, so replies
 * queued with reply are served in order to the requests the app sends; next takes and checks the
 * oldest recorded request. The app's work runs on other threads while the main looper is paused,
 * so the tests wait with awaitMain, which alternates short real sleeps with fake-time idling until
 * a condition holds. The tests cover the device login after agreeing to privacy, the streamed
 * answer on the result screen, its error paths and GenericRepository's callback thread.
 */
package com.britelin.dsaixz

import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.britelin.dsaixz.dialog.AgreeDialog
import com.britelin.dsaixz.net.base.GenericRepository
import com.britelin.dsaixz.ui.activity.ResultActivity
import com.britelin.dsaixz.ui.activity.SplashActivity
import com.google.gson.Gson
import device.DeviceIds
import network.ApiClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import session.UserSession
import unnamed.DbHelper
import java.util.concurrent.TimeUnit

/**
 * A getter, so each access reads the application of the test now running.
 */
internal val app get() = RuntimeEnvironment.getApplication()

/**
 * data is inserted raw and must be valid JSON, while msg and tip are placed inside quotes without
 * escaping.
 */
internal fun reply(msg: String = "success", data: String = "{}", tip: String = "") =
    MockResponse().setBody("""{"msg":"$msg","data":$data,"tip":"$tip","version":"1","request_id":"r"}""")

/** Idles the main looper [stepMs] of fake time at a time while IO threads work, until [done]. */
internal fun awaitMain(stepMs: Long = 10, done: () -> Boolean) {
    // At most 2000 rounds: about 10 s of real sleep and, at the default step, 20 s of fake time
    // before it fails. done is checked first, so a condition already true returns at once.
    repeat(2000) {
        if (done()) return
        Thread.sleep(5)
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
    }
    throw AssertionError("timed out")
}

internal fun MockWebServer.next(path: String): Map<*, *> {
    // Waits up to 5 s for the oldest request and compares the whole path, query included. An empty
    // body parses to null with Gson and becomes an empty map; JSON numbers come back as Double.
    val r: RecordedRequest = takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
    assertEquals(path, r.path)
    return Gson().fromJson(r.body.readUtf8(), Map::class.java) ?: emptyMap<Any, Any>()
}

/**
 * Returns text only when the latest dialog is a showing AlertDialog, otherwise null.
 */
internal fun alertText(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
    ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Each test's own server, which the app reaches through ApiClient.baseUrl. */
abstract class WithServer {
    // JUnit makes a new instance for each test, so every test gets its own server and request
    // queue.
    protected val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        ApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() = server.shutdown()
}

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : WithServer() {
    @Test
    fun agreeingToPrivacyLogsTheDeviceInAndSavesTheToken() {
        // Two token replies are queued; only the first request, the login, is checked.
        repeat(2) { server.enqueue(reply(data = """{"token":"tk-device"}""")) }
        val controller = AppStartTest.startAppController()
        val splash = controller.get() as SplashActivity
        val agree = splash.supportFragmentManager.fragments.filterIsInstance<AgreeDialog>().last()
        agree.dialog!!.findViewById<View>(R.id.firstConfirm).performClick()
        // The splash is destroyed before the reply comes, and the token must still be stored.
        controller.pause().stop().destroy() // the splash is gone before the reply comes

        val body = server.next("/api/login")
        assertEquals(DeviceIds.getDeviceId(splash), body["deviceId"])
        // A 1 ms step moves the fake clock in fine increments while the login finishes.
        awaitMain(stepMs = 1) { UserSession.getToken() != null }
        assertEquals("tk-device", UserSession.getToken())
    }

    private fun startResult(dbId: Long) = Robolectric.buildActivity(
        ResultActivity::class.java,
        Intent(app, ResultActivity::class.java)
            .putExtra("model", 1).putExtra("prompt", "写一首诗").putExtra("dbId", dbId).putExtra("title", "诗")
    ).setup().get()

    @Test
    fun resultStreamsFiveCharactersAtATimeUntilTheEndMarkerAndSavesTheAnswer() {
        val db = DbHelper(app)
        val id = db.insert(mapOf("title" to "诗"), "")
        // A start acknowledgement, then two polls. The first poll holds 12 characters, shown five
        // at a time: "ABCDE", then "ABCDEFGHIJ", without the partial 12. The second carries the
        // end marker, which is stripped, and the full 14 appear at once.
        server.enqueue(reply())
        server.enqueue(reply(data = """{"text":"ABCDEFGHIJKL"}"""))
        server.enqueue(reply(data = """{"text":"ABCDEFGHIJKLMN|--ocne_end--|"}"""))
        val activity = startResult(id)

        assertEquals("写一首诗", (server.next("/api/answer/start")["content"] as Map<*, *>)["text"])
        val shown = mutableListOf<String>()
        awaitMain {
            activity.binding.tvResult.text.toString().let { if (it.isNotEmpty() && shown.lastOrNull() != it) shown += it }
            activity.binding.tvCopy.visibility == View.VISIBLE
        }
        assertEquals(listOf("ABCDE", "ABCDEFGHIJ", "ABCDEFGHIJKLMN"), shown)
        // Three more seconds of fake time must bring no further poll, so the count stays 3.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(3, server.requestCount)
        // The newest record now holds the final answer without the marker.
        assertEquals("ABCDEFGHIJKLMN", db.load(1)[0]["result"])

        assertEquals("诗", activity.binding.tvTitle.text.toString())
        assertEquals(1, activity.binding.flContent.childCount)
        // The screen's ad callbacks are logged at error level under the activity's tag; show,
        // video complete and close must all be there.
        val errors = ShadowLog.getLogsForTag(activity.tag).filter { it.type == Log.ERROR }.map { it.msg }
        assertTrue(errors.toString(), errors.containsAll(listOf("onAdShow", "onVideoComplete", "onAdClose")))
    }

    @Test
    fun resultShowsTheErrorTextOnAFailedStartReplyOrRequest() {
        // Three failures all end in "网络出错，请重试": a poll answered with msg "error", a 500 on a poll
        // after partial text, and a 500 on the start request itself, where the wait is for the
        // loading image to hide instead of the copy button.
        server.enqueue(reply())
        server.enqueue(reply(msg = "error", data = """{"text":""}"""))
        val first = startResult(DbHelper(app).insert(mapOf(), ""))
        awaitMain { first.binding.tvCopy.visibility == View.VISIBLE }
        assertEquals("网络出错，请重试", first.binding.tvResult.text.toString())

        server.enqueue(reply())
        server.enqueue(reply(data = """{"text":"ABCDEFGHIJKL"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val second = startResult(DbHelper(app).insert(mapOf(), ""))
        awaitMain { second.binding.tvCopy.visibility == View.VISIBLE }
        assertEquals("网络出错，请重试", second.binding.tvResult.text.toString())

        server.enqueue(MockResponse().setResponseCode(500))
        val third = startResult(DbHelper(app).insert(mapOf(), ""))
        awaitMain { third.binding.loadingImageView.visibility == View.GONE }
        assertEquals("网络出错，请重试", third.binding.tvResult.text.toString())
    }

    @Test
    fun genericRepositoryHandsTheResultBackOnTheMainThread() {
        val results = mutableListOf<Pair<Result<Any?>, Boolean>>()
        // The lambda receives the API object and calls feedback; each executeApiCall sends a new
        // request.
        val call = GenericRepository { it.feedback(mapOf("content" to "x")) }
        server.enqueue(reply(data = """{"id":"7"}"""))
        // Each result is stored with whether the callback ran on the main looper.
        call.executeApiCall<Any> { results += it to (Looper.myLooper() == Looper.getMainLooper()) }
        awaitMain { results.size == 1 }
        // A success reply's data becomes the result value, a 500 becomes a failed Result, and both
        // callbacks must run on the main thread.
        assertEquals(mapOf("id" to "7"), results[0].first.getOrNull())
        assertEquals("/api/feedback", server.takeRequest().path)

        server.enqueue(MockResponse().setResponseCode(500))
        call.executeApiCall<Any> { results += it to (Looper.myLooper() == Looper.getMainLooper()) }
        awaitMain { results.size == 2 }
        assertTrue(results[1].first.isFailure)
        assertTrue(results.all { it.second })
    }
}
