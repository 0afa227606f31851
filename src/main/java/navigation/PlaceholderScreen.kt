/*
 * Builds a vertical list from the nav controller's current destination when the view is created.
 * Being a DialogFragment, it can be shown both as a screen and as a dialog.
 */
package navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController

// Each screen not held here: its route, arguments and a button for each destination without any
class PlaceholderScreen : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(context).apply {
            // Non-null only when shown through the navigation host; otherwise this throws.
            val destination = findNavController().currentDestination!!
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                // Adds one line per argument, such as channelDetails/{channelId} followed by
                // channelId: 5. requireArguments runs only when there are arguments.
                text = destination.route + destination.arguments.keys.joinToString("") { "\n$it: ${requireArguments()[it]}" }
            })
            // objectInstance is null for data classes, so only object destinations get buttons,
            // each labelled by its toString, such as LiveTv.
            for (target in Destination::class.sealedSubclasses.mapNotNull { it.objectInstance }) {
                addView(Button(context).apply {
                    text = "$target"
                    setOnClickListener { target.navigate(requireActivity()) }
                })
            }
        }
}
