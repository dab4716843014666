/*
 * Starts the app as the launcher would, under Robolectric with native graphics, and checks that a
 * first start shows SplashActivity with its AgreeDialog on screen. The companion's helpers are
 * public so other tests can start the app or capture all windows the same way.
 */
package com.britelin.dsaixz

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.britelin.dsaixz.dialog.AgreeDialog
import com.britelin.dsaixz.ui.activity.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start, as README's start command runs it: the manifest's provider, the launcher
 * activity, a few seconds of the main looper, and a screenshot of every window in target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun firstStartShowsSplashWithPrivacyDialog() {
        val activity = startApp()
        // The screenshot is taken before the asserts, so it is written even when they fail.
        screenshot(File("target/start.png"))

        assertTrue(activity is SplashActivity)
        // last() picks the most recently added AgreeDialog in the fragment manager.
        val dialog = (activity as SplashActivity).supportFragmentManager.fragments.filterIsInstance<AgreeDialog>().last()
        assertTrue(dialog.dialog!!.isShowing)
    }

    companion object {
        fun startApp(): Activity = startAppController().get()

        fun startAppController(): ActivityController<Activity> {
            val app = RuntimeEnvironment.getApplication()
            // The lifecycle provider is set up by hand, as the manifest would at process start, so
            // ProcessLifecycleOwner is ready before the activity runs.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
            // The launcher activity comes from the manifest, and its class is loaded by name, so
            // the test does not hard-code it.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val clazz = Class.forName(launch.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(clazz, Intent(launch)).setup()
            // Three seconds of main-looper time let posted and delayed start-up tasks run.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            // the first start applies the app language, which recreates the activity: the controller
            // then holds the new one
            return controller
        }

        /** Draws every window, activities first, where its gravity puts it, dimming behind dialogs. */
        fun screenshot(file: File) {
            // An activity window has type TYPE_BASE_APPLICATION, below a dialog's
            // TYPE_APPLICATION, so activities are drawn first and windows[0] sets the screen size.
            // Equal types keep their order because sortedBy is stable.
            val windows = WindowManagerGlobal.getInstance().windowViews.sortedBy { (it.layoutParams as WindowManager.LayoutParams).type }
            val screen = Rect(0, 0, windows[0].width, windows[0].height)
            val bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (view in windows) {
                val params = view.layoutParams as WindowManager.LayoutParams
                // A dim-behind window darkens everything drawn so far. For example, dimAmount 0.6
                // gives alpha 153.
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val place = Rect()
                // Places the window's size inside the screen by its gravity. For example, a
                // 300x200 CENTER window on 1080x1920 lands at (390, 860).
                Gravity.apply(params.gravity, view.width, view.height, screen, place)
                canvas.save()
                canvas.translate(place.left.toFloat(), place.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            // Creates the parent folders, so target need not exist yet.
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
