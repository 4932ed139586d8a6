/*
 * Computes, without stored state, whether the transient controls are shown and how many
 * milliseconds remain before they hide. Checks run in order of precedence: ineligibility or an
 * open menu hides them, and a pressed pointer or focus keeps them shown with no deadline. If no
 * interaction is recorded they are hidden; otherwise the idle time since the last interaction is
 * compared with the timeout.
 */
package app.belnevex.vault.web

/**
 * Decides whether the transient browser controls are shown and for how long.
 */
object BrowserControlsVisibility {
    const val DEFAULT_TIMEOUT_MILLIS: Long = 3_000L

    data class State(
        val visible: Boolean,
        val hideAfterMillis: Long?,
    )

    fun evaluate(
        nowMillis: Long,
        lastInteractionMillis: Long?,
        eligible: Boolean,
        pointerDown: Boolean = false,
        hasFocus: Boolean = false,
        menuOpen: Boolean = false,
        timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
    ): State {
        require(timeoutMillis > 0) {
            "The controls timeout must be positive"
        }
        if (!eligible || menuOpen) {
            return State(
                visible = false,
                hideAfterMillis = null,
            )
        }

        if (pointerDown || hasFocus) {
            return State(
                visible = true,
                hideAfterMillis = null,
            )
        }

        val lastInteraction = lastInteractionMillis
            ?: return State(
                visible = false,
                hideAfterMillis = null,
            )
        // Saturate instead of overflowing when the last interaction is far in the negative range.
        val idleDuration = if (nowMillis < lastInteraction) {
            // A clock reading earlier than the last interaction counts as zero idle, so the full
            // timeout remains.
            0L
        } else if (lastInteraction < 0L && nowMillis > lastInteraction + Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            nowMillis - lastInteraction
        }

        /**
         * Example: a timeout of 3000 and an idle time of 1200 give 1800 ms until hiding, while an
         * idle time of 3000 or more hides the controls now.
         */
        val remainingIdle = timeoutMillis - idleDuration
        return if (remainingIdle <= 0L) {
            State(
                visible = false,
                hideAfterMillis = null,
            )
        } else {
            State(
                visible = true,
                hideAfterMillis = remainingIdle,
            )
        }
    }
}
