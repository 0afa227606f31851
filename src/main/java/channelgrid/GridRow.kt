/*
 * Row types for the live-TV grid: a single header row, or one row per category, which is either a
 * named category or one of three built-ins.
 */
package channelgrid

sealed class GridRow

data object HeaderRow : GridRow()

data class CategoryRow(val category: Category) : GridRow()

sealed class Category {
    data class DefaultCategory(val name: String) : Category()

    sealed class Builtin : Category() {
        data object Favorites : Builtin()
        data object RecentlyWatched : Builtin()
        data object RecentlyAdded : Builtin()
    }
}
