package di

import kotlin.reflect.KClass

@PublishedApi
internal val instances = mutableMapOf<KClass<*>, Any>()

// Registers the instance that inject() gives for its class
fun register(instance: Any) {
    instances[instance::class] = instance
}

inline fun <reified T : Any> inject(): Lazy<T> =
    lazy { instances[T::class] as T? ?: error("Nothing is registered for ${T::class.java.name}") }
