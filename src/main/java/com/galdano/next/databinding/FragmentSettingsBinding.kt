/*
 * Inflates the settings layout and holds its icon, title and subtitle views. Each view is looked
 * up once, when the binding is built.
 */
package com.galdano.next.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import androidx.viewbinding.ViewBinding
import com.galdano.sevenextv.R

// As the view-binding generator writes one
class FragmentSettingsBinding private constructor(override val root: LinearLayout) : ViewBinding {
    /**
     * requireViewById throws when the layout lacks the id, so all three ids must exist in
     * fragment_settings.
     */
    val iconImage: ImageView = requireViewById(root, R.id.iconImage)
    val subtitleText: TextView = requireViewById(root, R.id.subtitleText)
    val titleText: TextView = requireViewById(root, R.id.titleText)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSettingsBinding {
            // Inflated unattached so the root is the layout's own view. Attaching is then done by
            // hand, which needs a non-null parent. The root must be a LinearLayout for the cast
            // below.
            val root = inflater.inflate(R.layout.fragment_settings, parent, false)
            if (attachToParent) parent!!.addView(root)
            return FragmentSettingsBinding(root as LinearLayout)
        }
    }
}
