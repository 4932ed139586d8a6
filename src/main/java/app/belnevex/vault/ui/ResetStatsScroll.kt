/*
 * Jumps the given scroll state to its top, without animation.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.ScrollState

internal suspend fun resetStatsScroll(statsScroll: ScrollState) {
    statsScroll.scrollTo(0)
}
