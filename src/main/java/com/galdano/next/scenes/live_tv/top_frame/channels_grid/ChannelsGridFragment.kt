package com.galdano.next.scenes.live_tv.top_frame.channels_grid

import channelgrid.Category
import channelgrid.CategoryRow
import channelgrid.GridRow
import channelgrid.HeaderRow
import com.galdano.next.scenes.live_tv.LiveTvViewModel
import com.galdano.next.utils.diffCallback
import com.galdano.next.utils.runOnMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import prefs.AppSettings

class ChannelsGridFragment {
    fun CoroutineScope.launchGridJobs(
        model: LiveTvViewModel,
        settings: Lazy<AppSettings>,
    ) {
        launch(Dispatchers.Default) {
            model
                .channelItems
                .map { list -> list.filter { settings.value.liveTv.alwaysVisible().invoke(it) } }
                .collectLatest {
                    setItems(emptyList<Any>())
                }
        }

        launch(Dispatchers.Default) {
            model
                .gridRows
                .map { array ->
                    val filteredItems = arrayListOf<GridRow>()
                    // The options are read once per emission, so changed options only apply on the
                    // next gridRows emission.
                    val restoreOptions = appSettings.options.restoreCategories

                    // Rows that are kept stay in their original order.
                    for (item in array) {
                        // This when has no else, so every GridRow subtype needs its own branch
                        // here.
                        val shouldAddCurrentItem: Boolean = when (item) {
                            is HeaderRow -> restoreOptions.showHeaderView
                            is CategoryRow -> {
                                when (item.category) {
                                    is Category.DefaultCategory -> restoreOptions.showEmptyCategory
                                    // RecentlyAdded is always dropped, whatever the options say.
                                    Category.Builtin.RecentlyAdded -> false // won't be shown
                                    Category.Builtin.Favorites -> restoreOptions.showFavoritesCategory
                                    Category.Builtin.RecentlyWatched -> restoreOptions.showRecentlyWatchedCategory
                                    else -> restoreOptions.showEmptyCategory
                                }
                            }
                        }

                        if (shouldAddCurrentItem) {
                            filteredItems.add(item)
                        }
                    }

                    filteredItems
                }
                .collectLatest { filteredItems ->
                    runOnMain {
                        rowsAdapter.setItems(filteredItems, diffCallback)
                    }
                }
        }
    }

    suspend fun observeSelectedRow(model: LiveTvViewModel) {
        // collectLatest cancels the pending delay when a newer row arrives, so only a selection
        // held for 350 ms reaches the model.
        selectedRow.collectLatest {
            // Debounce quick selection changes before notifying the model
            delay(350L)
            if (!t0()) model.onRowSelected(it)
        }
    }
}
