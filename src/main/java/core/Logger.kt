package core

import android.util.Log

object Logger {
    const val DEFAULT = "NexTV"

    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
