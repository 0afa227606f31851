/*
 * Gives each destination its route template, screen class and dialog flag; the screen defaults to
 * the placeholder.
 */
package navigation

import kotlin.reflect.KClass

annotation class MyNavPath(val path: String, val fragment: KClass<*> = PlaceholderScreen::class, val dialog: Boolean = false)
