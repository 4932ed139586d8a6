package app.belnevex.vault.player

/**
 * Разбор нажатий кнопки пульта: короткое нажатие даёт CLICK, удержание — один LONG_CLICK.
 * Повторы при удержании не запускают действие несколько раз.
 */
class TvRemotePress {
    var down: Boolean = false
        private set
    private var longPressed: Boolean = false

    enum class Action { NONE, CLICK, LONG_CLICK }

    fun press(repeat: Int, allowLong: Boolean): Action {
        // repeat 0 starts a new press and clears the long-press flag left by the previous hold.
        if (repeat == 0) {
            down = true
            longPressed = false
        }
        // Only the first repeat yields LONG_CLICK. Later repeats return NONE.
        return if (down && repeat > 0 && allowLong && !longPressed) {
            longPressed = true
            Action.LONG_CLICK
        } else {
            Action.NONE
        }
    }

    fun release(cancelled: Boolean = false): Action {
        // A release after a long click, when cancelled, or without a preceding down yields NONE.
        val action = if (down && !longPressed && !cancelled) Action.CLICK else Action.NONE
        reset()
        return action
    }

    fun reset() {
        down = false
        longPressed = false
    }
}
