/*
 * Minimal service registry: register stores an instance under its runtime class, and inject looks
 * it up lazily.
 */
package di

import kotlin.reflect.KClass

@PublishedApi
internal val instances = mutableMapOf<KClass<*>, Any>()

fun register(instance: Any) {
    // Keyed by exact class, so a later instance of the same class replaces the earlier one, and a
    // lookup by supertype finds nothing.
    instances[instance::class] = instance
}

inline fun <reified T : Any> inject(): Lazy<T> =
    lazy { instances[T::class] as T? ?: error("Nothing is registered for ${T::class.java.name}") }
