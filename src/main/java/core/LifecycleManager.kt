package core

// Keeps whether the app is paused
class LifecycleManager {
    var paused = false
        private set

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }
}
