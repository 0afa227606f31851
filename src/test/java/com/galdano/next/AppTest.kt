/*
 * Robolectric tests that drive the whole app through a launched LegacyActivity. They navigate by
 * clicking placeholder buttons, deliver deep links, serve update descriptions from a local HTTP
 * server, feed channels into the live-TV view model and check what is shown. JUnit makes a new
 * instance per test, so each test gets a freshly launched activity and the fixtures below. Stored
 * values and services are read through the same Prefs and inject calls the app uses. Most checks
 * poll with waitFor, because work runs on other threads and the main looper.
 */
package com.galdano.next

import android.content.*
import android.content.DialogInterface.*
import android.graphics.Bitmap
import android.net.Uri
import android.view.*
import android.view.KeyEvent.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import channelgrid.*
import channelgrid.Category.Builtin.*
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.galdano.next.scenes.live_tv.LiveTvViewModel
import com.galdano.next.scenes.live_tv.top_frame.channels_grid.ChannelsGridFragment
import com.galdano.next.scenes.settings.SettingsFragment
import com.galdano.next.scenes.settings.SettingsFragment.CategoryPaths.PlaylistCategoryPath
import com.galdano.sevenextv.R
import com.sun.net.httpserver.HttpServer
import core.*
import di.inject
import model.*
import models.*
import navigation.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import prefs.AppSettings
import profiles.Profile
import settings.Prefs
import viewmodel.BackKeyListener
import java.io.File
import java.net.*
import kotlin.reflect.full.primaryConstructor

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Created, started and resumed before any test body runs.
     */
    private val controller = launch()
    private val activity = controller.get()
    /**
     * Set by serveUpdate and stopped after each test, so the port is free for the next one.
     */
    private var server: HttpServer? = null
    /**
     * Read relative to the working directory. Tests alter it by text replacement: turning "2,"
     * into "1," lowers its version, and renaming the changelog key hides the changelog.
     */
    private val stub = File("stubs/update.json").readText()
    /**
     * Scoped to the activity, so it is the instance the live-TV screen reads; tests feed the grid
     * by setting its channels.
     */
    private val model = ViewModelProvider(activity)[LiveTvViewModel::class.java]
    private val news = Category.DefaultCategory("News")
    /**
     * Insertion order gives the row order. RecentlyAdded and Sport are both empty: RecentlyAdded
     * is expected to be left out, while Sport stays as a row.
     */
    private val channels = mapOf(
        Favorites to listOf(Channel(1, "One")), RecentlyWatched to listOf(Channel(2, "Two")), RecentlyAdded to emptyList(),
        news to listOf(Channel(4, "Four"), Channel(5, "Five")), Category.DefaultCategory("Sport") to emptyList(),
    )

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * Matches a shown TextView, buttons included, by exact text, and throws if none is shown.
     */
    private fun click(text: String, on: LegacyActivity = activity) = shownViews(on).first { (it as? TextView)?.text == text }.performClick()

    /**
     * Compares single lines, so one line of a multi-line text is enough to match.
     */
    private fun shows(vararg texts: String, on: LegacyActivity = activity) = waitFor { screenTexts(on).containsAll(texts.asList()) }

    /**
     * The fragment currently shown inside the navigation host.
     */
    private fun screen(on: LegacyActivity = activity) = on.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments[0]

    /**
     * Delivered to the running activity as a new intent. The intent is returned so the test can
     * inspect it after handling.
     */
    private fun open(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).also { controller.newIntent(it) }

    private fun dialog() = ShadowDialog.getLatestDialog()

    private fun at(path: String) = waitFor { route(activity) == path }

    /**
     * Binds the host, port and path of the configured update URL. Any earlier server is stopped
     * first, since the port can only be bound once. A response length of 0 sends the body chunked.
     */
    private fun serveUpdate(body: String) {
        server?.stop(0)
        val url = URI(inject<AppConfig>().value.updateUrl)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply { start() }
        server!!.createContext(url.path) { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
    }

    /**
     * Channels are set after the click. The wait counts a missing grid as zero rows, so it returns
     * only once the grid has rows.
     */
    private fun openLiveTv(): ChannelsGridFragment {
        click("LiveTv")
        model.channels.value = channels
        assertTrue(waitFor { (screen() as? ChannelsGridFragment)?.rowsAdapter?.size() ?: 0 > 0 })
        return screen() as ChannelsGridFragment
    }

    private fun ChannelsGridFragment.rows() = rowsAdapter.unmodifiableList<GridRow>()

    private fun openSettings(on: LegacyActivity = activity): SettingsFragment {
        click("Settings", on)
        assertTrue(shows("Settings", "Rows shown in Live TV", on = on))
        return screen(on) as SettingsFragment
    }

    /**
     * The container inside the settings screen that holds the current page.
     */
    private fun SettingsFragment.page() = requireView().findViewById<ViewGroup>(R.id.navigationFragment)!!

    @Test
    fun startsOnStartScreenWithEveryDestination() {
        // One node per Destination subclass: 12 objects and 15 data classes.
        assertEquals(27, activity.findNavController(R.id.nav_host).graph.count())
        assertEquals("start", route(activity))
    }

    @Test
    fun everyDestinationOpens() {
        // A parameter type without a sample becomes null and makes the constructor call fail, so a
        // new argument type needs an entry here.
        val sample = mapOf(Long::class to 5L, Boolean::class to true, String::class to "Hi", Vod.Type::class to Vod.Type.Series)
        for (type in Destination::class.sealedSubclasses) {
            val destination = type.objectInstance ?: type.primaryConstructor!!.run { call(*parameters.map { sample[it.type.classifier] }.toTypedArray()) }
            destination.navigate(activity)
            val path = (type.annotations.first() as MyNavPath).path
            // The current route is the template, not the filled path.
            assertTrue(path, at(path))
        }
        Destination.ChannelDetails(5).navigate(activity)
        // The placeholder screen shows the template and each argument as name: value.
        assertTrue(shows("channelDetails/{channelId}", "channelId: 5"))
        Destination.TextDialog("Hi").navigate(activity)
        assertTrue(shows("title: Hi"))
    }

    @Test
    fun deepLinkOpensVodDetailsAndSetsProfile() {
        // Stored synchronously before the link is delivered.
        Prefs.preferences.edit().putString("profiles", """[{"uuid":"u1","name":"Ann"}]""").commit()
        // A handled link's data is expected to be cleared from the intent.
        assertNull(open("nextv://open?type=movie&movieId=42&profileUUID=u1").data)
        // type=movie with movieId opens movie details with playback on, and the matching uuid
        // becomes the current profile.
        assertTrue(shows("type: Movies", "vodId: 42", "withPlayback: true"))
        assertEquals(Profile("u1", "Ann"), Prefs.currentProfile)
        // An unknown profile uuid is expected to clear the current profile.
        open("nextv://open?type=series&episodeId=7&profileUUID=x")
        assertTrue(shows("type: Series", "vodId: 7"))
        assertNull(Prefs.currentProfile)
    }

    @Test
    fun invalidDeepLinksKeepTheScreen() {
        // Covers an unknown type, a missing id and a non-numeric id, then an intent with no data
        // at all.
        listOf("type=show&movieId=1", "type=movie", "type=series&episodeId=x").forEach { open("nextv://open?$it") }
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        // Waits the full time, since the default condition never holds.
        waitFor(500)
        assertEquals("start", route(activity))
    }

    @Test
    fun recordsTheDisplayModeOnce() {
        // The first launch stores the current display mode id; a later launch keeps a value
        // already stored.
        val mode = DisplayManagerCompat.getInstance(activity).displays[0].mode.modeId
        assertEquals(mode, Prefs.resolutionMax)
        Prefs.resolutionMax = mode + 1
        launch()
        assertEquals(mode + 1, Prefs.resolutionMax)
    }

    @Test
    fun updateDialogInstallsOrWaits() {
        // With a changelog, the dialog lists it. The positive button dismisses the dialog and
        // opens the update link.
        serveUpdate(stub)
        val first = launch().get()
        assertTrue(shows("An update is available", "Changelog:", "Faster channel list", on = first))
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        assertFalse(dialog()!!.isShowing)
        shadowOf(first).nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW to "http://localhost:8000/nextv-2.apk", action to dataString) }

        // Renaming the changelog key leaves only the generic update message.
        serveUpdate(stub.replace("changelog", "x"))
        val second = launch().get()
        // The negative button dismisses the dialog without starting anything.
        assertTrue(shows(second.getString(R.string.update_message), on = second))
        (dialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        assertTrue(waitFor { !dialog()!!.isShowing })
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun noUpdateDialogWithoutNewerVersion() {
        // Covers a lower version, an empty body that fails JSON parsing, and no server at all. The
        // null case must come last, since it stops the server started by the pass before it.
        for (body in listOf(stub.replace("2,", "1,"), "", null)) {
            if (body == null) server!!.stop(0) else serveUpdate(body)
            launch()
            // Each launch gets about 1.5 s to show a dialog.
            assertFalse(body, waitFor(1500) { dialog() != null })
        }
    }

    @Test
    fun eventsShowAsToastsWhileResumed() {
        val events = (activity.application as NexTvApplication).events
        // Shown while resumed. After pause, the next event makes no toast, so the latest toast
        // text stays Saved.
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
        // Pausing is also expected to drop a pending key.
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
        // A bitmap is pooled before each trim, so an empty pool proves that trim cleared it. Each
        // trim logs its own line under the default tag, in this order.
        for (trim in listOf({ activity.onTrimMemory(10) }, activity::onLowMemory)) {
            pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            trim()
            assertEquals(0, pool.currentSize)
        }
        assertEquals(listOf("TRIM MEMORY LEVEL 10", "onLowMemory"), ShadowLog.getLogsForTag(Logger.DEFAULT).map { it.msg })
    }

    @Test
    fun pendingKeyRepeatsAreSwallowed() {
        click("Home")
        // With back pending, a long-pressed down and a cancelled up are both consumed without
        // navigating, and the pending key is cleared.
        activity.pendingKeyCode = KEYCODE_BACK
        val down = KeyEvent(ACTION_DOWN, KEYCODE_BACK)
        val up = KeyEvent(ACTION_UP, KEYCODE_BACK)
        assertTrue(activity.dispatchKeyEvent(changeFlags(down, FLAG_LONG_PRESS)))
        assertTrue(activity.dispatchKeyEvent(changeFlags(up, FLAG_CANCELED)))
        assertNull(activity.pendingKeyCode)
        assertEquals("home", route(activity))
        // A different pending key lets a plain back press through, which navigates back; the
        // pending key is still cleared.
        activity.pendingKeyCode = KEYCODE_DPAD_UP
        activity.dispatchKeyEvent(down)
        activity.dispatchKeyEvent(up)
        assertNull(activity.pendingKeyCode)
        assertTrue(at("start"))
    }

    @Test
    fun liveTvRowsFollowTheOptions() {
        val grid = openLiveTv()
        // The rows are Header, Favorites, RecentlyWatched, News and Sport.
        val all = listOf(HeaderRow) + (channels.keys - RecentlyAdded).map(::CategoryRow)
        assertEquals(all, grid.rows())
        val options = inject<AppSettings>().value.options.restoreCategories
        // Switching each one off has its own effect: the header option drops the first row,
        // showEmptyCategory drops News and Sport, and each built-in option drops its own row.
        for ((option, kept) in listOf(
            options::showHeaderView to all.drop(1), options::showEmptyCategory to all.take(3),
            options::showFavoritesCategory to all - all[1], options::showRecentlyWatchedCategory to all - all[2],
        )) {
            option.set(false)
            // A new map each time, named after the option, so the state flow emits and the grid
            // rebuilds; an equal value would not be emitted.
            model.channels.value = channels + (news to listOf(Channel(7, option.name)))
            assertTrue(option.name, waitFor { grid.rows() == kept })
            option.set(true)
        }
    }

    @Test
    fun heldRowShowsItsVisibleChannels() {
        // Channel 5 is hidden on screen but stays in the selected list.
        Prefs.preferences.edit().putStringSet("hiddenChannelIds", setOf("5")).commit()
        val rows = (openLiveTv().requireView() as ViewGroup).getChildAt(0) as VerticalGridView
        idle(400)
        // Row 1 is left after 100 ms, and row 3 (News) is still not applied after 300 ms but is
        // applied by 400 ms. So a selection takes effect only once held longer than 300 ms.
        rows.selectedPosition = 1
        idle(100)
        rows.selectedPosition = 3
        idle(300)
        assertTrue(model.channelItems.value.isEmpty())
        idle(100)
        assertEquals(channels[news], model.channelItems.value)
        assertTrue(shows("Four"))
        assertFalse("Five" in screenTexts(activity))
        // While paused, a new selection is not applied.
        controller.pause()
        rows.selectedPosition = 1
        idle(400)
        assertEquals(channels[news], model.channelItems.value)
    }

    @Test
    fun settingsShowsItsPageWhileVisible() {
        val settings = openSettings()
        // The icon comes from the page through the shared view model.
        assertEquals(R.drawable.ic_settings, shadowOf(settings.binding!!.iconImage.drawable).createdFromResId)
        // The page is present only while the screen is resumed.
        assertEquals(1, settings.page().childCount)
        controller.pause()
        waitFor(500)
        assertEquals(0, settings.page().childCount)
        controller.resume()
        waitFor(500)
        assertEquals(1, settings.page().childCount)
        // Releasing back pops to the start screen.
        assertTrue(BackKeyListener(settings).onKey(null, KEYCODE_BACK, KeyEvent(ACTION_UP, KEYCODE_BACK)))
        assertEquals("start", route(activity))
    }

    @Test
    fun switchedOffOptionHidesItsRowsAndIsKept() {
        openSettings()
        // Toggles the Favorites switch, which starts on, to off.
        click("Favorites")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows("LiveTv"))
        assertFalse(CategoryRow(Favorites) in openLiveTv().rows())
        // A second activity reads the stored value, so its switch stays off.
        val switches = openSettings(launch().get()).page().getChildAt(0) as ViewGroup
        assertFalse((switches.getChildAt(2) as SwitchCompat).isChecked)
    }

    @Test
    fun playlistCategoriesPath() {
        // The path uses the enum constant's name exactly as written.
        assertEquals("/playlist/5/categories/series/", PlaylistCategoryPath.playlistCategoriesPath(Playlist(5), PlaylistCategory.PlaylistCategoryType.series))
    }
}
