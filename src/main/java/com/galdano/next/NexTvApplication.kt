/*
 * Sets up app-wide state when the process starts and relays user messages. onCreate opens the
 * preferences and registers the shared services. observeEvents turns each posted message into a
 * toast.
 */
package com.galdano.next

import android.app.Activity
import android.app.Application
import android.widget.Toast
import com.galdano.next.utils.Updater
import core.AppConfig
import core.LifecycleManager
import di.register
import kotlinx.coroutines.flow.MutableSharedFlow
import prefs.AppSettings
import profiles.ProfileResolver
import settings.Prefs

class NexTvApplication : Application() {
    // Messages for the user that the app's parts post
    val events = MutableSharedFlow<String>(extraBufferCapacity = 16)

    override fun onCreate() {
        super.onCreate()
        // Assigned before registration, so anything reading Prefs afterwards finds it initialised.
        Prefs.preferences = getSharedPreferences(packageName, MODE_PRIVATE)
        listOf(AppConfig(this), Updater(), LifecycleManager(), ProfileResolver(), AppSettings()).forEach(::register)
    }

    suspend fun observeEvents(activity: Activity) {
        // Never returns on its own, since collecting a shared flow does not complete; it ends only
        // when the calling coroutine is cancelled.
        events.collect { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
    }
}
