/*
 * Flips the requested screen orientation between sensor landscape and sensor portrait, keeping the
 * orientation requested before the first change so that reset can restore it.
 */
package app.belnevex.vault.player

import android.content.pm.ActivityInfo

internal class PlaybackOrientation(
    private val readRequested: () -> Int,
    private val writeRequested: (Int) -> Unit,
    private val isLandscape: () -> Boolean,
) {
    private var original: Int? = null
    private var selectedLandscape: Boolean? = null

    fun start() {
        if (original == null) original = readRequested()
    }

    fun toggle() {
        start()
        // The first toggle flips the device's present orientation; later toggles flip the last
        // choice, so repeated calls alternate.
        val next = !(selectedLandscape ?: isLandscape())
        selectedLandscape = next
        writeRequested(
            if (next) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        )
    }

    fun reset() {
        original?.let(writeRequested)
        original = null
        selectedLandscape = null
    }
}
