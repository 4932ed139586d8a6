/*
 * Reports true from onStart only on the first start or after a stop that was neither a
 * configuration change nor external UI.
 */
package app.belnevex.vault.backup

internal class AppOpeningTracker {
    private var countNextStart = true

    fun onStart(): Boolean {
        val result = countNextStart
        countNextStart = false
        return result
    }

    fun onStop(changingConfigurations: Boolean, externalUi: Boolean) {
        if (!changingConfigurations && !externalUi) countNextStart = true
    }
}
