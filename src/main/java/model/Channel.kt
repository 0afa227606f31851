package model

data class Channel(val id: Long, val name: String)
