/*
 * Playlist id and the three kinds of playlist category.
 */
package models

data class Playlist(val id: Long)

class PlaylistCategory {
    enum class PlaylistCategoryType { live, movies, series }
}
