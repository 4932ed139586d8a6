/*
 * Maps a tap on the moment player to an action. A tap in the bottom band always shows rotation,
 * and otherwise the mode decides.
 */
package app.belnevex.vault.player

object MomentGestures {

    enum class Mode { AUTO, MANUAL_STEPS, MANUAL_PANEL }

    enum class Action { SHOW_ROTATION, NEXT, PREVIOUS, TOGGLE_CONTROLS }

    fun isBottomTap(y: Float, height: Int, bottomBand: Float): Boolean {
        if (height <= 0) return false
        val band = bottomBand.coerceIn(0f, height.toFloat())
        return y >= height - band && y <= height
    }

    fun tap(mode: Mode, x: Float, y: Float, width: Int, height: Int, bottomBand: Float): Action =
        when {
            isBottomTap(y, height, bottomBand) -> Action.SHOW_ROTATION
            mode == Mode.MANUAL_PANEL -> Action.TOGGLE_CONTROLS
            // In step mode only the left third goes back. For example, width 900 means x below
            // 300.
            mode == Mode.MANUAL_STEPS && x < width / 3 -> Action.PREVIOUS
            else -> Action.NEXT
        }
}
