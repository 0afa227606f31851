/*
 * Builds the settings page in code. It first fills the shared header shown above it, then adds the
 * switches, each reading and writing its stored option directly.
 */
package com.galdano.next.scenes.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.galdano.sevenextv.R
import di.inject
import prefs.AppSettings
import viewmodel.SettingsViewModel

// The settings page: a switch for each stored option that the app reads
class SettingsPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(context).apply {
            // This view model is scoped to the activity, so these values reach whichever screen of
            // the same activity shows the header. They are set again each time the view is
            // created.
            activityViewModels<SettingsViewModel>().value.run {
                title.value = "Settings"
                subtitle.value = "Rows shown in Live TV"
                icon.value = R.drawable.ic_settings
            }
            // Fails with an error if no AppSettings was registered, which the application does at
            // start.
            val options = inject<AppSettings>().value.options.restoreCategories
            orientation = LinearLayout.VERTICAL
            // This order fixes the children's indexes, with Favorites at index 2.
            for ((label, option) in listOf(
                "Header" to options::showHeaderView, "Playlist categories" to options::showEmptyCategory,
                "Favorites" to options::showFavoritesCategory, "Recently watched" to options::showRecentlyWatchedCategory,
            )) {
                addView(SwitchCompat(context).apply {
                    text = label
                    // Set before the listener exists, so showing the stored state writes nothing
                    // back.
                    isChecked = option.get()
                    // Each toggle is saved at once through the option's property delegate.
                    setOnCheckedChangeListener { _, checked -> option.set(checked) }
                })
            }
        }
}
