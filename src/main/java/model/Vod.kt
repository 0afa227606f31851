package model

class Vod {
    enum class Type { Movies, Series }
}
