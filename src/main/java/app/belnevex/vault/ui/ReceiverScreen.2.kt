/*
 * Renders a remote-friendly button as a clickable box of centred text. Its background, border and
 * text colour show whether it is focused, pressed by key or pointer, or selected. Center and Enter
 * key events are caught in the preview pass and passed to a TvRemotePress tracker, which decides
 * when onClick runs. Pointer clicks go through clickable instead. When the button loses focus, the
 * tracker and the key highlight are reset.
 */
package app.belnevex.vault.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.player.TvRemotePress

@Composable
fun TvButton(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    textSize: Int = 17,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // These flags survive recomposition. After every handled key event, keyPressed is set from
    // press.down.
    var focused by remember { mutableStateOf(false) }
    var keyPressed by remember { mutableStateOf(false) }
    // Each button has its own tracker, which keeps press state between the down and up events of
    // one key.
    val press = remember { TvRemotePress() }
    val interactionSource = remember { MutableInteractionSource() }
    // This is true while a pointer press is in progress, so a touch gets the same highlight as a
    // held remote key.
    val pressed by interactionSource.collectIsPressedAsState()
    val primary = MaterialTheme.colorScheme.primary
    // The active flag controls both the black text and the 3.dp white border.
    val active = focused || keyPressed || pressed
    val shape = RoundedCornerShape(14.dp)
    // The requester is attached only when the caller supplies one, so it is left out by default.
    val focusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
    // Pressed wins over focused; focused alone shows a white background
    val background = when {
        keyPressed || pressed -> primary
        focused -> Color.White
        // The selected tint at 22% alpha shows only when the button is neither pressed nor
        // focused.
        selected -> primary.copy(alpha = 0.22f)
        else -> MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)
    }
    val textColor = when {
        active -> Color.Black
        else -> MaterialTheme.colorScheme.onSurface
    }

    Box(
        modifier = modifier
            .then(focusModifier)
            .clip(shape)
            .background(background)
            .border(
                if (active) 3.dp else 1.dp,
                if (active) Color.White else if (selected) primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                shape
            )
            .onFocusChanged { state ->
                focused = state.isFocused
                // If focus moves away while the key is held, the up event goes elsewhere. Without
                // this reset, keyPressed and the tracker would stay down.
                if (!state.isFocused) {
                    press.reset()
                    keyPressed = false
                }
            }
            .onPreviewKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Any other key returns false, so D-pad arrows still move focus.
                if (nativeEvent.keyCode in listOf(
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_ENTER,
                        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
                    )
                ) {
                    // A held key sends repeated down events whose repeatCount is above zero. Every
                    // other action, including up, goes to release together with its cancel flag.
                    val outcome = if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
                        press.press(nativeEvent.repeatCount, false)
                    } else {
                        press.release(nativeEvent.isCanceled)
                    }
                    keyPressed = press.down
                    // onClick runs only on CLICK. Returning true consumes the event, so clickable
                    // cannot fire a second time for these keys.
                    if (outcome == TvRemotePress.Action.CLICK) onClick()
                    true
                } else {
                    false
                }
            }
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        // The textSize parameter is read in sp and defaults to 17.
        Text(text = text, color = textColor, fontSize = textSize.sp, textAlign = TextAlign.Center)
    }
}
