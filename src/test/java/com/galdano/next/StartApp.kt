package com.galdano.next

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import com.galdano.sevenextv.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Starts the app as Android would and prints its screen; -Duri=… then delivers that deep link
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val controller = launch()
        printScreen(controller.get())
        // Only with -Duri set; otherwise just the start screen prints.
        System.getProperty("uri")?.let {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            printScreen(controller.get())
        }
    }

    private fun printScreen(activity: LegacyActivity) {
        // Gives background work two seconds before printing.
        waitFor(2000)
        println("Route: ${route(activity)}")
        screenTexts(activity).forEach(::println)
    }
}

/**
 * setup takes the activity through create, start and resume and makes it visible.
 */
fun launch() = Robolectric.buildActivity(LegacyActivity::class.java).setup()

/**
 * Advances the paused main looper's clock, running work due in that span.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

// Runs the main looper until done() holds or about millis pass, for the work of other threads
fun waitFor(millis: Int = 6000, done: () -> Boolean = { false }): Boolean {
    // Each step idles 10 ms of looper time and sleeps 40 ms; 6000 gives 120 checks.
    repeat(millis / 50) {
        idle(10)
        if (done()) return true
        Thread.sleep(40)
    }
    // With the default done this always runs to the end and returns false.
    return false
}

fun route(activity: Activity) = activity.findNavController(R.id.nav_host).currentDestination?.route

// The views on screen, those of a showing dialog included
fun shownViews(activity: Activity) =
    listOfNotNull(activity.window, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window).flatMap { views(it.decorView) }

/**
 * A view not shown hides its children with it.
 */
private fun views(view: View): List<View> =
    if (!view.isShown) emptyList() else listOf(view) + ((view as? ViewGroup)?.run { (0 until childCount).flatMap { views(getChildAt(it)) } } ?: emptyList())

/**
 * Multi-line texts are split so each line matches on its own.
 */
fun screenTexts(activity: Activity) = shownViews(activity).filterIsInstance<TextView>().flatMap { it.text.lines() }
