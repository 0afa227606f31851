/*
 * Builds this activity's navigation graph and routes key presses, deep links, memory signals and
 * pause/resume to the rest of the app. onCreate registers each Destination through
 * annotatedDestination, which reads the class's MyNavPath annotation to pick a fragment or dialog
 * route. It then observes application events while resumed and offers an update dialog.
 * dispatchKeyEvent lets pendingKeyCode swallow the follow-up long press or cancel of one key, then
 * tries the current fragment before default handling. onNewIntent turns a deep link into a
 * VodDetails route via getStartRoute.
 */
package com.galdano.next

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.createGraph
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.DialogFragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.FragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.get
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galdano.next.utils.Updater
import com.galdano.next.utils.runOnMain
import com.galdano.sevenextv.R
import core.AppConfig
import core.LifecycleManager
import core.Logger
import di.inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Vod
import navigation.Destination
import navigation.MyNavPath
import profiles.ProfileResolver
import settings.Prefs
import kotlin.reflect.KClass

class LegacyActivity : AppCompatActivity(R.layout.activity_legacy) {
    var activityJob: Job? = null

    // Shared pool of recycled views, cleared when the activity is destroyed
    val recycledViewPool = RecyclerView.RecycledViewPool()

    /**
     * When set, a long-press or canceled event for this key code is consumed; any other event
     * clears it, and onPause clears it too.
     */
    var pendingKeyCode: Int? = null
    /**
     * Looked up from the fragment manager on every access rather than cached.
     */
    private val navHostFragment: NavHostFragment
        get() {
            return supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val lastKeyCode = pendingKeyCode
        // The field is read into a local first, so the check at the cancel step below still sees
        // the old value after the field is cleared.
        if (lastKeyCode != null && event.keyCode == lastKeyCode && event.isLongPress) {
            return true
        } else {
            // Clearing here limits the marker to the events that immediately follow, so a later
            // normal press of the same key is dispatched normally.
            pendingKeyCode = null
        }

        // Example: pendingKeyCode is 23 and a canceled, non-long-press event for key 23 arrives;
        // the field was just cleared, but the local copy still matches, so the event is consumed.
        if (lastKeyCode != null && event.keyCode == lastKeyCode && event.isCanceled) {
            return true
        }

        // Try sending key event to the current fragment
        val keyListener =
            navHostFragment.childFragmentManager.fragments.firstNotNullOfOrNull { it as? View.OnKeyListener }
        // Only the first child fragment implementing the listener is asked, with a null view; only
        // a true result stops default dispatch.
        if (keyListener?.onKey(null, event.keyCode, event) == true) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = application as NexTvApplication

        // The first display's mode id is stored once and kept. Below API 23 there is no display
        // mode, so it stays null and the check repeats on each launch.
        if (Prefs.resolutionMax == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val display = DisplayManagerCompat.getInstance(this).displays.firstOrNull()
            Prefs.resolutionMax = display?.mode?.modeId
        }

        // The layout given to the constructor is inflated here, so nav_host can only be looked up
        // after this call.
        super.onCreate(savedInstanceState)

        val navController = ActivityCompat.requireViewById<FragmentContainerView>(this, R.id.nav_host)
            .getFragment<NavHostFragment>().navController
        val startDestination: Destination = Destination.Start
        // The start route is the path of Destination.Start's first annotation, which must be a
        // MyNavPath or the cast throws.
        navController.setGraph(
            navController.createGraph((startDestination::class.annotations.firstOrNull() as MyNavPath).path) {
                annotatedDestination<Destination.Start>()
                annotatedDestination<Destination.Home>()
                // Each map entry names a route argument and sets its NavType; destinations without
                // a map take no typed arguments.
                annotatedDestination<Destination.ChannelDetails>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                annotatedDestination<Destination.Settings>()
                annotatedDestination<Destination.Profiles>()
                annotatedDestination<Destination.Search>()
                annotatedDestination<Destination.LiveTv>()
                annotatedDestination<Destination.Movies>()
                annotatedDestination<Destination.Series>()
                annotatedDestination<Destination.Favorites>()
                annotatedDestination<Destination.Login>()
                annotatedDestination<Destination.About>()
                annotatedDestination<Destination.Playlists>()
                annotatedDestination<Destination.TextDialog>(
                    mapOf("title" to { type = NavType.StringType })
                )
                annotatedDestination<Destination.ChannelGroupOptions>(
                    mapOf(
                        "channelId" to { type = NavType.LongType },
                        "groupId" to { type = NavType.LongType }
                    )
                )
                annotatedDestination<Destination.LivePlayer>(
                    mapOf(
                        "resumeLatestChannel" to { type = NavType.BoolType },
                        "channelId" to { type = NavType.LongType },
                        "categoryId" to { type = NavType.LongType },
                        "profileId" to { type = NavType.LongType }
                    )
                )
                annotatedDestination<Destination.VodDetails>(
                    mapOf(
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) },
                        "vodId" to { type = NavType.LongType },
                        "withPlayback" to { type = NavType.BoolType }
                    )
                )
                annotatedDestination<Destination.Actor>(
                    mapOf("actorId" to { type = NavType.LongType })
                )
                annotatedDestination<Destination.ProfileEditor>(
                    mapOf(
                        "type" to { type = NavType.StringType },
                        "profileUUID" to { type = NavType.StringType },
                        "dialog" to { type = NavType.BoolType }
                    )
                )
                annotatedDestination<Destination.ChannelEpg>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                annotatedDestination<Destination.GroupOptions>(
                    mapOf(
                        "groupId" to { type = NavType.LongType },
                        "type" to { type = NavType.StringType }
                    )
                )
                annotatedDestination<Destination.ChannelOptions>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                annotatedDestination<Destination.VodOptions>(
                    mapOf(
                        "vodId" to { type = NavType.LongType },
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) }
                    )
                )
                annotatedDestination<Destination.EpisodeOptions>(
                    mapOf("episodeId" to { type = NavType.LongType })
                )
                annotatedDestination<Destination.VodPlayer>(
                    mapOf(
                        "vodId" to { type = NavType.LongType },
                        "type" to { type = NavType.EnumType(Vod.Type::class.java) }
                    )
                )
                annotatedDestination<Destination.ChannelInfo>(
                    mapOf("channelId" to { type = NavType.LongType })
                )
                annotatedDestination<Destination.GroupChannels>(
                    mapOf("groupId" to { type = NavType.LongType })
                )
            },
            null
        )

        lifecycleScope.launch {
            // observeEvents restarts each time the activity reaches RESUMED and is cancelled when
            // it drops below that state.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                app.observeEvents(this@LegacyActivity)
            }
        }

        // Update setup
        val context = this
        lifecycleScope.launch(Dispatchers.Main) {
            val updater: Updater by inject()
            val appConfig: AppConfig by inject()
            // The update lookup runs off the main thread; a null result ends the coroutine without
            // a dialog.
            val updateInfo = withContext(Dispatchers.IO) {
                updater.getUpdate()
            } ?: return@launch
            // Only a strictly newer version is offered: versionInt 42 against buildVersionCode 42
            // shows nothing.
            if (updateInfo.versionInt <= appConfig.buildVersionCode) return@launch
            val builder = MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Material3)
            builder.setTitle(R.string.an_update_is_available)
                .setMessage(
                    updateInfo.changelog?.let {
                        "Changelog:\n$it"
                    } ?: context.getString(R.string.update_message)
                )
                .setPositiveButton(R.string.ok) { _, _ -> }
                .setNegativeButton(R.string.later) { _, _ -> }
                .setCancelable(false)
                .setOnCancelListener { it.dismiss() }
            val dialog = builder.create()
            // The positive button's listener is replaced after the dialog is shown, so OK
            // dismisses the dialog and then installs. Later just closes, and the dialog is not
            // cancelable.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                    dialog.dismiss()
                    updater.install(this@LegacyActivity, updateInfo)
                }
            }
            dialog.show()
        }
    }

    // Resolves the screen to open from a deep link, or null when the link is invalid
    suspend fun getStartRoute(intent: Intent?): Destination? = runCatching {
        // Inside runCatching, so every failure in this block (missing data, bad type, missing or
        // non-numeric id) yields null instead of an exception.
        val nextUriData = intent?.data ?: run {
            throw Exception("null data")
        }

        val profileResolver: ProfileResolver by inject()
        // Clears the link on the Intent object, so a later call with the same Intent hits the
        // null-data branch and returns null.
        intent.setData(null)
        val profileQuery = nextUriData.getQueryParameter("profileUUID")
        // A missing or unknown profileUUID gives null, which is still written as the current
        // profile.
        val profile = profileResolver.getProfiles().find { it.uuid == profileQuery }
        // The profile is applied before the type is validated, so a link with an invalid type
        // still changes the current profile.
        runOnMain {
            Prefs.currentProfile = profile
        }

        val type = when (nextUriData.getQueryParameter("type")) {
            "movie" -> Vod.Type.Movies
            "series" -> Vod.Type.Series
            else -> error("Invalid data")
        }
        // Example: type=series&episodeId=7 gives Series and id 7; type=movie without movieId
        // throws on the non-null assertion, and getOrNull returns null.
        val id = when (nextUriData.getQueryParameter("type")) {
            "movie" -> nextUriData.getQueryParameter("movieId")!!.toLong()
            "series" -> nextUriData.getQueryParameter("episodeId")!!.toLong()
            else -> error("Invalid data")
        }
        Destination.VodDetails(type, id, true)
    }.getOrNull()

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The image cache's memory is cleared at every trim level before the level itself is
        // forwarded.
        Glide.get(this).clearMemory()
        Glide.get(this).onTrimMemory(level)
        Logger.log(Logger.DEFAULT, "TRIM MEMORY LEVEL $level")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
        Logger.log(Logger.DEFAULT, "onLowMemory")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops views shared through the pool once the activity is gone.
        recycledViewPool.clear()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            // Links that do not resolve to a route are ignored without feedback.
            val route = getStartRoute(intent) ?: return@launch
            runOnMain {
                route.navigate(this@LegacyActivity)
            }
        }
    }

    override fun onPause() {
        // Resetting here keeps a key that was held across a pause from swallowing events after
        // resume.
        pendingKeyCode = null
        val manager: LifecycleManager by inject()
        // The shared manager is paused before the framework's onPause; onResume likewise resumes
        // it first.
        manager.pause()
        super.onPause()
    }

    override fun onResume() {
        val manager: LifecycleManager by inject()
        manager.resume()
        super.onResume()
    }
}

// Adds a fragment or dialog destination described by the MyNavPath annotation of T
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Destination> NavGraphBuilder.annotatedDestination(
    arguments: Map<String, NavArgumentBuilder.() -> Unit>? = null
) {
    // Read by Java reflection; the first annotation on T must be MyNavPath, or the cast throws at
    // graph build time.
    val navPath = T::class.java.annotations.firstOrNull() as MyNavPath
    // The annotation's dialog flag chooses the dialog navigator, and its fragment class is cast to
    // DialogFragment or Fragment to match.
    val builder = if (navPath.dialog) {
        DialogFragmentNavigatorDestinationBuilder(
            provider[DialogFragmentNavigator::class],
            navPath.path,
            navPath.fragment as KClass<out DialogFragment>
        )
    } else {
        FragmentNavigatorDestinationBuilder(
            provider[FragmentNavigator::class],
            navPath.path,
            navPath.fragment as KClass<out Fragment>
        )
    }
    // With a null map the destination is added without typed arguments.
    arguments?.forEach { (name, argument) ->
        builder.argument(name, argument)
    }
    // Adds the built destination to the graph being built.
    destination(builder)
}
