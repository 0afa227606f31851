package com.galdano.next

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Starts the app as Android would and prints its screen; -Duri=… then delivers that deep link
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val controller = launch()
        printScreen(controller.get())
        System.getProperty("uri")?.let {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            printScreen(controller.get())
        }
    }

    private fun printScreen(activity: LegacyActivity) {
        waitFor(2000)
        println("Route: ${route(activity)}")
        screenTexts(activity).forEach(::println)
    }
}
