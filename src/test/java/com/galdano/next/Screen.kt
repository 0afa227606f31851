package com.galdano.next

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import com.galdano.sevenextv.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

fun launch() = Robolectric.buildActivity(LegacyActivity::class.java).setup()

// Runs the main looper, 10 ms of its clock at a time, until done() holds or about millis pass:
// other threads hand their results back to it
fun waitFor(millis: Int = 6000, done: () -> Boolean = { false }): Boolean {
    repeat(millis / 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(40)
    }
    return false
}

fun route(activity: Activity) = activity.findNavController(R.id.nav_host).currentDestination?.route

// The fragment that the nav host shows
fun screen(activity: LegacyActivity) = activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments[0]

fun click(activity: Activity, text: String) {
    val views = ArrayList<View>()
    activity.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
    views.first { it.isShown && (it as TextView).text == text }.performClick()
}

// The lines of text on screen, those of a showing dialog included
fun screenTexts(activity: Activity): List<String> {
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    return listOfNotNull(activity.window.decorView, dialog?.window?.decorView).flatMap(::texts)
}

private fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> view.text.lines()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
