/*
 * Holds values read once from the package and resources, a pause flag, and an info-level logger
 * with the app's default tag.
 */
package core

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.galdano.sevenextv.R

class AppConfig(context: Context) {
    val buildVersionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * Read from resources at construction; a changed value needs a new instance.
     */
    val updateUrl = context.getString(R.string.update_url)
}

class LifecycleManager {
    var paused = false

    fun pause() { paused = true }

    fun resume() { paused = false }
}

object Logger {
    const val DEFAULT = "NexTV"

    fun log(tag: String, message: String) = Log.i(tag, message)
}
