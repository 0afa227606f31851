package viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

// What the settings screen shows above its page, set by the page
class SettingsViewModel : ViewModel() {
    val title = MutableStateFlow("")
    val subtitle = MutableStateFlow("")
    val icon = MutableStateFlow(0)
}
