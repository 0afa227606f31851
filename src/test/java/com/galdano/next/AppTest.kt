package com.galdano.next

import android.content.DialogInterface.*
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.KeyEvent.*
import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.navigation.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.galdano.sevenextv.R
import com.sun.net.httpserver.HttpServer
import core.*
import di.inject
import model.Vod.Type.*
import navigation.Destination.*
import navigation.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import profiles.Profile
import settings.Prefs
import java.net.InetSocketAddress
import java.net.URI

// The app's start, navigation, deep links and services, run through LegacyActivity
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val controller = launch()
    private val activity = controller.get()
    private var server: HttpServer? = null
    private val update = """{"versionInt":2,"url":"http://localhost/app.apk""""

    private fun openLink(query: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nextv://open?$query")))

    // Serves body at the update address
    private fun serveUpdate(body: String) {
        server?.stop(0)
        val url = URI(inject<AppConfig>().value.updateUrl)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server!!.createContext(url.path) { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        server!!.start()
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun updateDialog(millis: Int = 6000) =
        if (waitFor(millis) { ShadowDialog.getLatestDialog()?.isShowing == true }) ShadowDialog.getLatestDialog() as AlertDialog else null

    @Test
    fun startsOnStartScreenWithEveryDestination() {
        assertEquals(27, activity.findNavController(R.id.nav_host).graph.count())
        assertTrue(screenTexts(activity).containsAll(listOf("start", "LiveTv", "Settings", "About")))
    }

    @Test
    fun everyDestinationOpens() {
        click(activity, "Home")
        assertTrue(waitFor { route(activity) == "home" })
        for (destination in Destination::class.sealedSubclasses.mapNotNull { it.objectInstance } + listOf(
            ChannelDetails(5), TextDialog("Hi"), ChannelGroupOptions(1, 2), LivePlayer(true, 1, 2, 3), VodDetails(Series, 4, false),
            Actor(1), ProfileEditor("edit", "u1", true), ChannelEpg(1), GroupOptions(1, "live"), ChannelOptions(1),
            VodOptions(1, Movies), EpisodeOptions(1), VodPlayer(1, Movies), ChannelInfo(1), GroupChannels(1),
        )) {
            destination.navigate(activity)
            val path = (destination::class.annotations.first() as MyNavPath).path
            assertTrue(path, waitFor { route(activity) == path })
        }
        ChannelDetails(5).navigate(activity)
        assertTrue(waitFor { screenTexts(activity).containsAll(listOf("channelDetails/{channelId}", "channelId: 5")) })
        TextDialog("Hi").navigate(activity)
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && "title: Hi" in screenTexts(activity) })
    }

    @Test
    fun deepLinkOpensVodDetailsAndSetsProfile() {
        Prefs.preferences.edit().putString("profiles", """[{"uuid":"u1","name":"Ann"}]""").commit()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("nextv://open?type=movie&movieId=42&profileUUID=u1"))
        controller.newIntent(intent)
        assertTrue(waitFor { screenTexts(activity).containsAll(listOf("type: Movies", "vodId: 42", "withPlayback: true")) })
        assertEquals(Profile("u1", "Ann"), Prefs.currentProfile)
        assertNull(intent.data)
        openLink("type=series&episodeId=7&profileUUID=x")
        assertTrue(waitFor { screenTexts(activity).containsAll(listOf("type: Series", "vodId: 7")) })
        assertNull(Prefs.currentProfile)
    }

    @Test
    fun invalidDeepLinksKeepTheScreen() {
        listOf("type=show&movieId=1", "type=movie", "type=series&episodeId=x").forEach(::openLink)
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        waitFor(500)
        assertEquals("start", route(activity))
    }

    @Test
    fun recordsTheDisplayModeOnce() {
        val mode = DisplayManagerCompat.getInstance(activity).displays[0].mode.modeId
        assertEquals(mode, Prefs.resolutionMax)
        Prefs.resolutionMax = mode + 1
        launch()
        assertEquals(mode + 1, Prefs.resolutionMax)
    }

    @Test
    fun updateDialogInstallsOrWaits() {
        serveUpdate("$update,\"changelog\":\"Faster\"}")
        val first = launch().get()
        var dialog = updateDialog()!!
        assertTrue(screenTexts(first).containsAll(listOf("An update is available", "Changelog:", "Faster")))
        dialog.getButton(BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        val started = shadowOf(first).nextStartedActivity
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/app.apk")).toUri(0), started.toUri(0))

        serveUpdate("$update}")
        val second = launch().get()
        dialog = updateDialog()!!
        assertTrue(second.getString(R.string.update_message) in screenTexts(second))
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        assertTrue(waitFor { !dialog.isShowing })
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun noUpdateDialogWithoutNewerVersion() {
        for (body in listOf(update.replace("2", "1") + "}", "", null)) {
            if (body == null) server?.stop(0) else serveUpdate(body)
            launch()
            assertNull(body, updateDialog(1500))
        }
    }

    @Test
    fun eventsShowAsToastsWhileResumed() {
        val events = (activity.application as NexTvApplication).events
        events.tryEmit("Saved")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Saved" })
        controller.pause()
        events.tryEmit("Hidden")
        waitFor(500)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pauseAndResumeReachLifecycleManager() {
        val manager = inject<LifecycleManager>().value
        activity.pendingKeyCode = KEYCODE_BACK
        controller.pause()
        assertTrue(manager.paused)
        assertNull(activity.pendingKeyCode)
        controller.resume()
        assertFalse(manager.paused)
    }

    @Test
    fun memoryTrimsClearGlideAndLog() {
        val pool = Glide.get(activity).bitmapPool as LruBitmapPool
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        activity.onTrimMemory(10)
        assertEquals(0, pool.currentSize)
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        activity.onLowMemory()
        assertEquals(0, pool.currentSize)
        assertEquals(listOf("TRIM MEMORY LEVEL 10", "onLowMemory"), ShadowLog.getLogsForTag(Logger.DEFAULT).map { it.msg })
    }

    @Test
    fun pendingKeyRepeatsAreSwallowed() {
        click(activity, "Home")
        waitFor { route(activity) == "home" }
        activity.pendingKeyCode = KEYCODE_BACK
        val down = KeyEvent(ACTION_DOWN, KEYCODE_BACK)
        val up = KeyEvent(ACTION_UP, KEYCODE_BACK)
        assertTrue(activity.dispatchKeyEvent(changeFlags(down, FLAG_LONG_PRESS)))
        assertTrue(activity.dispatchKeyEvent(changeFlags(up, FLAG_CANCELED)))
        assertNull(activity.pendingKeyCode)
        waitFor(500)
        assertEquals("home", route(activity))
        activity.pendingKeyCode = KEYCODE_DPAD_UP
        activity.dispatchKeyEvent(down)
        activity.dispatchKeyEvent(up)
        assertNull(activity.pendingKeyCode)
        assertTrue(waitFor { route(activity) == "start" })
    }
}
