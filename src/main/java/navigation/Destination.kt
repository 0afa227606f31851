/*
 * Declares every screen the app can reach as a subclass annotated with its route template, and
 * opens one by filling that template from its own fields. Objects take no arguments. Data classes
 * carry one property per placeholder. Opening goes through the nav host's controller, so the
 * filled route must match a route in its graph.
 */
package navigation

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.galdano.next.scenes.live_tv.top_frame.channels_grid.ChannelsGridFragment
import com.galdano.next.scenes.settings.SettingsFragment
import com.galdano.sevenextv.R
import model.Vod
import kotlin.reflect.full.memberProperties

/**
 * Twelve objects and fifteen data classes, 27 in all, the count the navigation graph is expected
 * to hold.
 */
sealed class Destination {
    @MyNavPath("start") data object Start : Destination()
    @MyNavPath("home") data object Home : Destination()
    @MyNavPath("settings", SettingsFragment::class) data object Settings : Destination()
    @MyNavPath("profiles") data object Profiles : Destination()
    @MyNavPath("search") data object Search : Destination()
    @MyNavPath("liveTv", ChannelsGridFragment::class) data object LiveTv : Destination()
    @MyNavPath("movies") data object Movies : Destination()
    @MyNavPath("series") data object Series : Destination()
    @MyNavPath("favorites") data object Favorites : Destination()
    @MyNavPath("login") data object Login : Destination()
    @MyNavPath("about") data object About : Destination()
    @MyNavPath("playlists") data object Playlists : Destination()

    /**
     * Each property name must equal a placeholder in the path; otherwise the value is never
     * inserted and the brace text stays in the route.
     */
    @MyNavPath("channelDetails/{channelId}") data class ChannelDetails(val channelId: Long) : Destination()
    @MyNavPath("textDialog/{title}", dialog = true) data class TextDialog(val title: String) : Destination()
    @MyNavPath("channelGroupOptions/{channelId}/{groupId}", dialog = true)
    data class ChannelGroupOptions(val channelId: Long, val groupId: Long) : Destination()
    @MyNavPath("livePlayer/{resumeLatestChannel}/{channelId}/{categoryId}/{profileId}")
    data class LivePlayer(val resumeLatestChannel: Boolean, val channelId: Long, val categoryId: Long, val profileId: Long) : Destination()
    @MyNavPath("vodDetails/{type}/{vodId}/{withPlayback}")
    data class VodDetails(val type: Vod.Type, val vodId: Long, val withPlayback: Boolean) : Destination()
    @MyNavPath("actor/{actorId}") data class Actor(val actorId: Long) : Destination()
    @MyNavPath("profileEditor/{type}/{profileUUID}/{dialog}")
    data class ProfileEditor(val type: String, val profileUUID: String, val dialog: Boolean) : Destination()
    @MyNavPath("channelEpg/{channelId}") data class ChannelEpg(val channelId: Long) : Destination()
    @MyNavPath("groupOptions/{groupId}/{type}", dialog = true)
    data class GroupOptions(val groupId: Long, val type: String) : Destination()
    @MyNavPath("channelOptions/{channelId}", dialog = true)
    data class ChannelOptions(val channelId: Long) : Destination()
    @MyNavPath("vodOptions/{vodId}/{type}", dialog = true)
    data class VodOptions(val vodId: Long, val type: Vod.Type) : Destination()
    @MyNavPath("episodeOptions/{episodeId}", dialog = true)
    data class EpisodeOptions(val episodeId: Long) : Destination()
    @MyNavPath("vodPlayer/{vodId}/{type}") data class VodPlayer(val vodId: Long, val type: Vod.Type) : Destination()
    @MyNavPath("channelInfo/{channelId}") data class ChannelInfo(val channelId: Long) : Destination()
    @MyNavPath("groupChannels/{groupId}") data class GroupChannels(val groupId: Long) : Destination()

    // Fills the path's placeholders from this destination's properties and opens the route
    fun navigate(activity: FragmentActivity) {
        // Reads the first annotation, so MyNavPath must come first on every subclass or the cast
        // fails. Each property value is turned into a string and URL-encoded, so enums give their
        // name and booleans give true or false. Example: ChannelGroupOptions(3, 9) gives
        // channelGroupOptions/3/9, and TextDialog("Hi there") gives textDialog/Hi%20there.
        val route = this::class.memberProperties.fold((this::class.annotations.first() as MyNavPath).path) { path, property ->
            path.replace("{${property.name}}", Uri.encode("${property.getter.call(this)}"))
        }
        // Throws if the route matches no destination in the graph.
        activity.findNavController(R.id.nav_host).navigate(route)
    }
}
