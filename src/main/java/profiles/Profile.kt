/*
 * Converts profiles to and from JSON and reads the stored list of them from the preferences.
 */
package profiles

import org.json.JSONArray
import org.json.JSONObject
import settings.Prefs

data class Profile(val uuid: String, val name: String) {
    /**
     * Throws JSONException when uuid or name is missing.
     */
    constructor(json: JSONObject) : this(json.getString("uuid"), json.getString("name"))

    fun toJson() = JSONObject().put("uuid", uuid).put("name", name)
}

class ProfileResolver {
    fun getProfiles(): List<Profile> {
        // No stored list gives an empty one; malformed JSON throws.
        val array = JSONArray(Prefs.preferences.getString("profiles", "[]"))
        return List(array.length()) { Profile(array.getJSONObject(it)) }
    }
}
