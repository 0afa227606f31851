/*
 * Plain data for channels and the two video-on-demand kinds.
 */
package model

class Vod {
    enum class Type { Movies, Series }
}

data class Channel(val id: Long, val name: String)
