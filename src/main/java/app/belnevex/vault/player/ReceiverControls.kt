/*
 * Maps TV remote keys to control actions, depending on whether the controls are visible and which
 * zone has focus. navigationKey returns an action for the caller to carry out, hiddenKey handles
 * keys while the controls are hidden, backKey turns back presses into clicks through
 * TvRemotePress, and back picks between hiding the controls and closing.
 */
package app.belnevex.vault.player

import android.view.KeyEvent

internal object ReceiverControls {
    enum class Zone { SEEK, BUTTONS, QUALITY }

    enum class Navigation {
        PASS,
        CONSUME,
        REWIND,
        FORWARD,
        RELEASE_SEEK,
        SEEK,
        BUTTONS,
        QUALITY,
        TOGGLE_PLAY,
    }

    fun navigationKey(event: KeyEvent, visible: Boolean, zone: Zone): Navigation {
        val firstPress = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        val seekKey = event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        // Left and right seek when the controls are hidden or the seek zone has focus; every down
        // event, repeats included, gives a seek step, and the up event ends it.
        if (seekKey && (!visible || zone == Zone.SEEK)) {
            return when (event.action) {
                KeyEvent.ACTION_DOWN -> if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Navigation.REWIND
                } else {
                    Navigation.FORWARD
                }

                KeyEvent.ACTION_UP -> Navigation.RELEASE_SEEK
                else -> Navigation.CONSUME
            }
        }
        val result = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> when {
                // Up asks for the seek zone from buttons or while hidden, and for quality from the
                // seek zone; from quality the key passes on.
                !visible || zone == Zone.BUTTONS -> Navigation.SEEK
                zone == Zone.SEEK -> Navigation.QUALITY
                else -> Navigation.PASS
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                !visible || zone == Zone.SEEK -> Navigation.BUTTONS
                zone == Zone.QUALITY -> Navigation.SEEK
                else -> Navigation.CONSUME
            }

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
                -> when {
                !visible || zone == Zone.SEEK -> Navigation.TOGGLE_PLAY
                else -> Navigation.PASS
            }

            else -> Navigation.PASS
        }
        // Results other than PASS act only on the first press, and repeats and up events are
        // consumed; for example, a held down-arrow asks for buttons once.
        return if (result == Navigation.PASS || firstPress) result else Navigation.CONSUME
    }

    fun hiddenKey(
        event: KeyEvent,
        visible: Boolean,
        show: () -> Unit,
        togglePlay: () -> Unit,
    ): Boolean {
        // Back is left to backKey; any other key is swallowed while hidden, and only its first
        // down press shows the controls or toggles play.
        if (visible || event.keyCode == KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                    -> togglePlay()

                else -> show()
            }
        }
        return true
    }

    fun backKey(event: KeyEvent, press: TvRemotePress, onBack: () -> Unit): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        val action = when (event.action) {
            KeyEvent.ACTION_DOWN -> press.press(event.repeatCount, allowLong = false)
            KeyEvent.ACTION_UP -> press.release(cancelled = event.isCanceled)
            else -> TvRemotePress.Action.NONE
        }
        if (action == TvRemotePress.Action.CLICK) onBack()
        // Every back event is consumed, and onBack runs only when TvRemotePress reports a click.
        return true
    }

    fun back(
        visible: Boolean,
        hide: () -> Unit,
        close: () -> Unit,
        seekInProgress: Boolean = false,
    ) {
        // While the controls show or a seek is running, back only hides, so close is reached only
        // from the plain view.
        if (visible || seekInProgress) hide() else close()
    }
}
