package com.galdano.next

import android.os.Looper
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider
import channelgrid.Category.Builtin.*
import channelgrid.Category.DefaultCategory
import channelgrid.CategoryRow
import channelgrid.GridRow
import channelgrid.HeaderRow
import com.galdano.next.scenes.live_tv.LiveTvViewModel
import com.galdano.next.scenes.live_tv.top_frame.channels_grid.ChannelsGridFragment
import com.galdano.next.scenes.settings.SettingsFragment
import com.galdano.next.scenes.settings.SettingsFragment.CategoryPaths.PlaylistCategoryPath
import com.galdano.next.scenes.settings.SettingsPageFragment
import com.galdano.sevenextv.R
import di.inject
import model.Channel
import models.Playlist
import models.PlaylistCategory.PlaylistCategoryType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.AppSettings
import settings.Prefs
import viewmodel.BackKeyListener
import java.time.Duration

// The Live TV and Settings screens, opened from the Start screen
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val controller = launch()
    private val activity = controller.get()
    private val model = ViewModelProvider(activity)[LiveTvViewModel::class.java]
    private val news = DefaultCategory("News")
    private val sport = DefaultCategory("Sport")
    private val channels = mapOf(
        Favorites to listOf(Channel(1, "One")), RecentlyWatched to listOf(Channel(2, "Two")),
        RecentlyAdded to listOf(Channel(3, "Three")), news to listOf(Channel(4, "Four"), Channel(5, "Five")),
        sport to listOf(Channel(6, "Six")),
    )

    // Opens Live TV, fills its model and waits for the rows
    private fun openLiveTv(): ChannelsGridFragment {
        click(activity, "LiveTv")
        model.channels.value = channels
        assertTrue(waitFor { (screen(activity) as? ChannelsGridFragment)?.rowsAdapter?.size() ?: 0 > 0 })
        return screen(activity) as ChannelsGridFragment
    }

    private fun rows(grid: ChannelsGridFragment) = grid.rowsAdapter.unmodifiableList<GridRow>()

    private fun openSettings(activity: LegacyActivity = this.activity): SettingsFragment {
        click(activity, "Settings")
        assertTrue(waitFor { screenTexts(activity).containsAll(listOf("Settings", "Rows shown in Live TV", "Favorites")) })
        return screen(activity) as SettingsFragment
    }

    private fun page(settings: SettingsFragment) = settings.requireView().findViewById<ViewGroup>(R.id.navigationFragment)!!

    @Test
    fun rowsFollowTheOptions() {
        val grid = openLiveTv()
        val all = listOf(HeaderRow) + listOf(Favorites, RecentlyWatched, news, sport).map(::CategoryRow)
        assertEquals(all, rows(grid))
        val options = inject<AppSettings>().value.options.restoreCategories
        for ((option, gone) in listOf(
            options::showHeaderView to listOf(HeaderRow),
            options::showEmptyCategory to listOf(CategoryRow(news), CategoryRow(sport)),
            options::showFavoritesCategory to listOf(CategoryRow(Favorites)),
            options::showRecentlyWatchedCategory to listOf(CategoryRow(RecentlyWatched)),
        )) {
            option.set(false)
            model.channels.value = channels + (sport to listOf(Channel(6, option.name)))
            assertTrue(option.name, waitFor { rows(grid) == all - gone.toSet() })
            option.set(true)
        }
    }

    @Test
    fun heldRowShowsItsVisibleChannels() {
        Prefs.preferences.edit().putStringSet("hiddenChannelIds", setOf("5")).commit()
        val rowsView = (openLiveTv().requireView() as ViewGroup).getChildAt(0) as VerticalGridView
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(400))
        rowsView.selectedPosition = 1
        looper.idleFor(Duration.ofMillis(100))
        rowsView.selectedPosition = 3
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(emptyList<Channel>(), model.channelItems.value)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(channels[news], model.channelItems.value)
        assertTrue(waitFor { "Four" in screenTexts(activity) })
        assertFalse("Five" in screenTexts(activity))

        controller.pause()
        rowsView.selectedPosition = 4
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(channels[news], model.channelItems.value)
    }

    @Test
    fun settingsShowsItsPageWhileVisible() {
        val settings = openSettings()
        assertEquals(R.drawable.ic_settings, shadowOf(settings.binding!!.iconImage.drawable).createdFromResId)
        assertEquals(1, page(settings).childCount)
        controller.pause()
        waitFor(500)
        assertEquals(0, page(settings).childCount)
        controller.resume()
        waitFor(500)
        assertEquals(1, settings.parentFragmentManager.fragments.count { it is SettingsPageFragment })
        assertEquals(1, page(settings).childCount)
        assertTrue(BackKeyListener(settings).onKey(null, KEYCODE_BACK, KeyEvent(ACTION_UP, KEYCODE_BACK)))
        assertEquals("start", route(activity))
    }

    @Test
    fun switchedOffOptionHidesItsRowsAndIsKept() {
        openSettings()
        click(activity, "Favorites")
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { "LiveTv" in screenTexts(activity) }
        assertFalse(CategoryRow(Favorites) in rows(openLiveTv()))

        val switches = page(openSettings(launch().get())).getChildAt(0) as ViewGroup
        assertFalse((0 until switches.childCount).map { switches.getChildAt(it) as SwitchCompat }.single { it.text == "Favorites" }.isChecked)
    }

    @Test
    fun playlistCategoriesPath() {
        assertEquals("/playlist/5/categories/series/", PlaylistCategoryPath.playlistCategoriesPath(Playlist(5), PlaylistCategoryType.series))
    }
}
