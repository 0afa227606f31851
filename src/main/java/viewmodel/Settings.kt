/*
 * Holds the header that settings pages fill in, and a key listener that turns back presses into
 * navigation.
 */
package viewmodel

import android.content.DialogInterface
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsViewModel : ViewModel() {
    val title = MutableStateFlow("")
    val subtitle = MutableStateFlow("")
    /**
     * A drawable resource id, 0 until a page sets one.
     */
    val icon = MutableStateFlow(0)
}

// Consumes the back key; its release pops the fragment's navigation back stack
class BackKeyListener(private val fragment: Fragment) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Any other key is left to the dialog.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP) fragment.findNavController().popBackStack()
        // Both the press and the release of back are consumed, so the dialog's own back handling
        // never runs.
        return true
    }
}
