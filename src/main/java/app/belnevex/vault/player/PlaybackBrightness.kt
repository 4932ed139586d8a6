/*
 * Manages a window brightness override for playback: the first start records the window's own
 * value, set writes a clamped level, and reset or a lifecycle stop writes the recorded value back
 * and clears both fields.
 */
package app.belnevex.vault.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.Closeable

internal class PlaybackBrightness(
    private val readWindow: () -> Float,
    private val writeWindow: (Float) -> Unit,
    private val readSystem: () -> Float,
) {
    private var original: Float? = null
    private var selected: Float? = null

    fun start() {
        if (original == null) original = readWindow()
    }

    fun current(): Float {
        selected?.let { return it }
        // A negative window value means no override is set, so the reading falls back to the
        // system level, clamped to the same range that set uses.
        val override = readWindow().takeIf { it >= 0f }
        if (override != null) return override
        return readSystem().coerceIn(SAFE_MINIMUM, 1f)
    }

    fun set(level: Float) {
        start()
        val value = level.coerceIn(SAFE_MINIMUM, 1f)
        selected = value
        writeWindow(value)
    }

    fun bindTo(lifecycle: Lifecycle): Closeable {
        start()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) reset()
        }
        lifecycle.addObserver(observer)
        return Closeable {
            lifecycle.removeObserver(observer)
            reset()
        }
    }

    fun reset() {
        original?.let(writeWindow)
        original = null
        selected = null
    }

    private companion object {
        const val SAFE_MINIMUM = 0.02f
    }
}
