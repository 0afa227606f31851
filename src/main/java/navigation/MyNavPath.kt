package navigation

import kotlin.reflect.KClass

// The route of a destination, the screen that shows it and whether it opens as a dialog
annotation class MyNavPath(val path: String, val fragment: KClass<*> = PlaceholderScreen::class, val dialog: Boolean = false)
