/*
 * Reads the update description from the configured URL and opens an update's link in whatever app
 * handles it.
 */
package com.galdano.next.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import core.AppConfig
import di.inject
import org.json.JSONObject
import java.net.URL

data class UpdateInfo(val versionInt: Int, val changelog: String?, val url: String)

class Updater {
    // Null when the update description can't be read
    fun getUpdate(): UpdateInfo? = runCatching {
        val json = JSONObject(URL(inject<AppConfig>().value.updateUrl).readText())
        UpdateInfo(json.getInt("versionInt"), json.optString("changelog").ifEmpty { null }, json.getString("url"))
    }.getOrNull()

    fun install(activity: Activity, info: UpdateInfo) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
    }
}
