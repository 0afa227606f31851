/*
 * Typed access to single stored values over the shared preferences object.
 */
package settings

import android.content.SharedPreferences
import org.json.JSONObject
import profiles.Profile

// The app's SharedPreferences, set up by the application
object Prefs {
    /**
     * Any access before the application assigns it throws.
     */
    lateinit var preferences: SharedPreferences

    var resolutionMax: Int?
        get() = preferences.getString("resolutionMax", null)?.toInt()
        set(value) = preferences.edit().putString("resolutionMax", value?.toString()).apply()

    var currentProfile: Profile?
        get() = preferences.getString("currentProfile", null)?.let { Profile(JSONObject(it)) }
        set(value) = preferences.edit().putString("currentProfile", value?.toJson()?.toString()).apply()
}
