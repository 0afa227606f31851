/*
 * Holds live-TV channels per category, and derives from them both the grid rows and the channel
 * list of the selected row.
 */
package com.galdano.next.scenes.live_tv

import androidx.lifecycle.ViewModel
import channelgrid.Category
import channelgrid.CategoryRow
import channelgrid.GridRow
import channelgrid.HeaderRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import model.Channel

class LiveTvViewModel : ViewModel() {
    // The channels of each category, filled by the rest of the app
    val channels = MutableStateFlow<Map<Category, List<Channel>>>(emptyMap())
    /**
     * Header first, then one row per category in the map's key order. An empty map yields just the
     * header.
     */
    val gridRows = channels.map { listOf<GridRow>(HeaderRow) + it.keys.map(::CategoryRow) }
    val channelItems = MutableStateFlow<List<Channel>>(emptyList())

    fun onRowSelected(row: GridRow) {
        // Header rows, and categories missing from the map, give an empty list.
        channelItems.value = (row as? CategoryRow)?.let { channels.value[it.category] }.orEmpty()
    }
}
