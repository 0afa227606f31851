package settings

import android.content.SharedPreferences
import org.json.JSONObject
import profiles.Profile

// The app's SharedPreferences, set up by the application
object Prefs {
    lateinit var preferences: SharedPreferences

    var resolutionMax: Int?
        get() = if (preferences.contains("resolutionMax")) preferences.getInt("resolutionMax", 0) else null
        set(value) {
            val editor = preferences.edit()
            if (value == null) editor.remove("resolutionMax") else editor.putInt("resolutionMax", value)
            editor.apply()
        }

    var currentProfile: Profile?
        get() = preferences.getString("currentProfile", null)?.let { Profile(JSONObject(it)) }
        set(value) = preferences.edit().putString("currentProfile", value?.toJson()?.toString()).apply()
}
