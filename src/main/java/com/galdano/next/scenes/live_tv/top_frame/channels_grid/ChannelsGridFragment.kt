/*
 * Builds a two-column Leanback screen: grid rows on the left and channels on the right, both fed
 * from flows on the shared LiveTvViewModel. Each flow is filtered by app settings on a background
 * dispatcher, and the result is diffed into its adapter on the main thread. Row selection goes
 * into selectedRow, and observeSelectedRow forwards only the latest settled selection to the
 * model. Every job runs in the view lifecycle scope and stops with the view.
 */
package com.galdano.next.scenes.live_tv.top_frame.channels_grid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import channelgrid.Category
import channelgrid.CategoryRow
import channelgrid.GridRow
import channelgrid.HeaderRow
import com.galdano.next.LegacyActivity
import com.galdano.next.scenes.live_tv.LiveTvViewModel
import com.galdano.next.utils.diffCallback
import com.galdano.next.utils.runOnMain
import core.LifecycleManager
import di.inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import model.Channel
import prefs.AppSettings

class ChannelsGridFragment : Fragment() {
    val rowsAdapter = ArrayObjectAdapter(TextPresenter())
    private val channelsAdapter = ArrayObjectAdapter(TextPresenter())

    /**
     * The one-slot buffer lets tryEmit, called from a non-suspending listener, succeed while the
     * collector is still busy instead of failing at once.
     */
    val selectedRow = MutableSharedFlow<GridRow>(extraBufferCapacity = 1)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(context).apply {
            for (items in listOf(rowsAdapter, channelsAdapter)) {
                // Width 0 with weight 1 splits the width equally between the two columns.
                addView(VerticalGridView(context).apply { adapter = ItemBridgeAdapter(items) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
            // Child 0 is the rows column because rowsAdapter comes first in the list above.
            val rows = getChildAt(0) as VerticalGridView
            rows.setRecycledViewPool((requireActivity() as LegacyActivity).recycledViewPool)
            // The position can be negative when nothing is selected, so the guard avoids an
            // out-of-range lookup. The cast holds because rowsAdapter only ever receives GridRow
            // lists.
            rows.setOnChildSelectedListener { _, _, position, _ -> if (position >= 0) selectedRow.tryEmit(rowsAdapter[position] as GridRow) }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val model: LiveTvViewModel by activityViewModels()
        viewLifecycleOwner.lifecycleScope.launch {
            // launchGridJobs starts its jobs and returns at once, so observeSelectedRow begins
            // collecting right away.
            launchGridJobs(model, inject())
            observeSelectedRow(model)
        }
    }

    /**
     * Adapter changes are made on the main thread, even when the call comes from the Default
     * dispatcher.
     */
    suspend fun setItems(items: List<Any>) = runOnMain { channelsAdapter.setItems(items, diffCallback) }

    // True while the app is paused
    fun isPaused() = inject<LifecycleManager>().value.paused

    fun CoroutineScope.launchGridJobs(
        model: LiveTvViewModel,
        settings: Lazy<AppSettings>,
    ) {
        // collectLatest drops an unfinished setItems call when a newer channel list arrives.
        launch(Dispatchers.Default) {
            model
                .channelItems
                .map { list -> list.filter { settings.value.liveTv.alwaysVisible().invoke(it) } }
                .collectLatest {
                    setItems(it)
                }
        }

        launch(Dispatchers.Default) {
            model
                .gridRows
                .map { array ->
                    val filteredItems = arrayListOf<GridRow>()
                    // Settings are read once per emission, so a change takes effect only when
                    // gridRows emits again.
                    val restoreOptions = settings.value.options.restoreCategories

                    for (item in array) {
                        val shouldAddCurrentItem: Boolean = when (item) {
                            is HeaderRow -> restoreOptions.showHeaderView
                            is CategoryRow -> {
                                // DefaultCategory and any category not listed here are both gated
                                // by showEmptyCategory.
                                when (item.category) {
                                    is Category.DefaultCategory -> restoreOptions.showEmptyCategory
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
        // Selections at 0, 100 and 200 ms cancel each other, so only the last reaches the model,
        // at about 550 ms.
        selectedRow.collectLatest {
            // Debounce quick selection changes before notifying the model
            delay(350L)
            if (!isPaused()) model.onRowSelected(it)
        }
    }
}

// Shows an item as text, a channel by its name
private class TextPresenter : Presenter() {
    /**
     * Focusable views let the grid move focus and selection onto each item.
     */
    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(TextView(parent.context).apply { isFocusable = true })

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder.view as TextView).text = (item as? Channel)?.name ?: "$item"
    }

    /**
     * Nothing is released here, since each view holds only text.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
