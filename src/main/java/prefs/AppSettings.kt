/*
 * Stores user options in the app preferences. There are four row switches, each saved under its
 * own property name and on by default, plus a channel filter built from the stored set of hidden
 * channel ids.
 */
package prefs

import model.Channel
import settings.Prefs
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AppSettings {
    val options = Options()
    val liveTv = LiveTv()

    class Options {
        val restoreCategories = RestoreCategories()
    }

    class RestoreCategories {
        var showHeaderView by Flag
        var showEmptyCategory by Flag
        var showFavoritesCategory by Flag
        var showRecentlyWatchedCategory by Flag
    }

    class LiveTv {
        fun alwaysVisible(): (Channel) -> Boolean {
            // Read once per call, and the returned filter keeps that snapshot. Example: with
            // hidden ids {"5"}, Channel(5, "Five") is rejected and Channel(4, "Four") is kept.
            val hidden = Prefs.preferences.getStringSet("hiddenChannelIds", null).orEmpty()
            return { "${it.id}" !in hidden }
        }
    }

    // A switch stored under its property's name, on until changed
    private object Flag : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = Prefs.preferences.getBoolean(property.name, true)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            Prefs.preferences.edit().putBoolean(property.name, value).apply()
    }
}
