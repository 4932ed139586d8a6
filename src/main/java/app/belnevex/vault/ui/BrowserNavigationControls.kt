/*
 * Draws a translucent pill-shaped overlay with three round icon buttons (back, forward, stop) that
 * fades in and out, and tells the caller when keyboard or D-pad focus enters or leaves the group.
 * The outer composable keeps group focus in one remembered flag, shared by the row's focus
 * listener and a disposal effect. As a result, the callback fires only on real changes, and a
 * closing false is sent if visibility changes while the group is focused. Each button derives its
 * background, border and icon alpha from its own pressed and focused state, then draws the icon on
 * a Canvas.
 */
package app.belnevex.vault.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Overlay-кнопки браузера: Назад, Вперёд и остановка загрузки.
 */
@Composable
fun BrowserNavigationControls(
    visible: Boolean,
    backEnabled: Boolean,
    forwardEnabled: Boolean,
    stopEnabled: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    // rememberUpdatedState lets the later onDispose call the newest callback rather than the one
    // captured when the effect started.
    val currentOnFocusChanged by rememberUpdatedState(onFocusChanged)
    val isGroupFocused = remember { mutableStateOf(false) }

    // Keyed on visible, so each change of visible, and leaving composition, disposes the previous
    // effect. If the flag still says focused at that moment, it is cleared and false is reported,
    // so every reported true is matched by a false.
    DisposableEffect(visible) {
        onDispose {
            if (isGroupFocused.value) {
                isGroupFocused.value = false
                currentOnFocusChanged(false)
            }
        }
    }

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(durationMillis = 180)),
        exit = fadeOut(animationSpec = tween(durationMillis = 140)),
    ) {
        Row(
            modifier =
                Modifier
                    .onFocusChanged { focusState ->
                        if (isGroupFocused.value != focusState.hasFocus) {
                            isGroupFocused.value = focusState.hasFocus
                            currentOnFocusChanged(focusState.hasFocus)
                        }
                    }
                    .focusGroup()
                    .drawBehind {
                        // The pill is 32dp tall, spans the full row width and is centred
                        // vertically, with a radius of half its height for round ends. Example: a
                        // 48dp row gives a top edge at (48 - 32) / 2 = 8dp.
                        val pillHeight = 32.dp.toPx()
                        drawRoundRect(
                            color = Color.Black.copy(alpha = 0.28f),
                            topLeft = Offset(0f, (size.height - pillHeight) / 2f),
                            size = Size(size.width, pillHeight),
                            cornerRadius = CornerRadius(pillHeight / 2f),
                        )
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Negative direction draws a left arrow, positive a right arrow and 0 the stop square.
            // Passing visible lets each button drop focus, semantics and clicks while fading out.
            BrowserNavigationButton(
                label = "Назад",
                direction = -1,
                enabled = backEnabled,
                visible = visible,
                onClick = onBack,
            )
            BrowserNavigationButton(
                label = "Вперёд",
                direction = 1,
                enabled = forwardEnabled,
                visible = visible,
                onClick = onForward,
            )
            BrowserNavigationButton(
                label = "Остановить загрузку страницы",
                direction = 0,
                enabled = stopEnabled,
                visible = visible,
                onClick = onStop,
            )
        }
    }
}

/**
 * direction: отрицательное — стрелка влево, положительное — вправо, 0 — квадрат «стоп».
 */
@Composable
private fun BrowserNavigationButton(
    label: String,
    direction: Int,
    enabled: Boolean,
    visible: Boolean,
    onClick: () -> Unit,
) {
    // Indication is null, so this source is the only way the press from clickable reaches the
    // highlight.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused = remember { mutableStateOf(false) }
    // A disabled button never highlights, even when pressed or focused.
    val highlight = enabled && (isPressed || isFocused.value)

    Box(
        modifier =
            Modifier
                .size(48.dp)
                .then(if (visible) Modifier
                    .onFocusChanged { focusState ->
                        isFocused.value = focusState.isFocused
                    }
                    .semantics {
                        contentDescription = label
                    }
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onClick,
                    )
                else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The 32dp circle matches the pill height. Its border is shown only when the button is
        // both focused and enabled.
        Box(
            modifier =
                Modifier
                    .size(32.dp)
                    .background(
                        color = if (highlight) Color.White.copy(alpha = 0.20f) else Color.Transparent,
                        shape = CircleShape,
                    )
                    .border(
                        width = 1.5.dp,
                        color = if (isFocused.value && enabled) Color.White.copy(alpha = 0.85f) else Color.Transparent,
                        shape = CircleShape,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(20.dp)) {
                val iconColor = Color.White.copy(
                    alpha = when {
                        // The disabled check comes first, so a disabled button stays at the dim
                        // 0.18 even if focused. Highlighted buttons are fully opaque, and the rest
                        // use 0.55.
                        !enabled -> 0.18f
                        highlight -> 1f
                        else -> 0.55f
                    },
                )
                if (direction == 0) {
                    // The square is inset 22% on each side and spans 56%. On the 20dp canvas this
                    // is about 11.2dp, starting at 4.4dp.
                    drawRoundRect(
                        color = iconColor,
                        topLeft = Offset(size.width * 0.22f, size.height * 0.22f),
                        size = Size(size.width * 0.56f, size.height * 0.56f),
                        cornerRadius = CornerRadius(1.dp.toPx()),
                    )
                    // Returns early so the arrow strokes below are not drawn over the square.
                    return@Canvas
                }
                // startX is the arrow tip and endX the tail. For a left arrow on a 20dp canvas,
                // the tip is at 4dp and the tail at 16dp; a right arrow swaps them.
                val startX = if (direction < 0) size.width * 0.20f else size.width * 0.80f
                val endX = if (direction < 0) size.width * 0.80f else size.width * 0.20f
                val centerY = size.height / 2f
                val stroke = 2.dp.toPx()

                drawLine(
                    color = iconColor,
                    start = Offset(startX, centerY),
                    end = Offset(endX, centerY),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                // The two head strokes run from the tip to the horizontal midpoint at 20% and 80%
                // of the height, forming the chevron.
                drawLine(
                    color = iconColor,
                    start = Offset(startX, centerY),
                    end = Offset(size.width * 0.5f, size.height * 0.20f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = iconColor,
                    start = Offset(startX, centerY),
                    end = Offset(size.width * 0.5f, size.height * 0.80f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
