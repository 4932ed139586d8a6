/*
 * Renders a row of two equal-width pill buttons, each forwarding a tap to a callback supplied by
 * the caller. The row composable only lays the buttons out. The shared button composable picks an
 * accent colour from the theme, watches its own press state to strengthen the fill and border, and
 * draws an icon on a canvas: three sparkles for the primary button and a bolt for the other. Each
 * button keeps its own interaction source, and no other state is shared.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The modifier applies only to the row. Both buttons take weight 1f, so they split whatever width
 * is left after the 8dp gap equally.
 */
@Composable
fun LibraryQuickModes(
    modifier: Modifier = Modifier,
    onBest: () -> Unit,
    onSmart: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuickModeButton(
            primary = true,
            label = "Включить лучшее",
            modifier = Modifier.weight(1f),
            onClick = onBest,
        )
        QuickModeButton(
            primary = false,
            label = "Умный подбор",
            modifier = Modifier.weight(1f),
            onClick = onSmart,
        )
    }
}

@Composable
private fun QuickModeButton(
    primary: Boolean,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // A surface luminance below 0.5 counts as dark. A near-black surface therefore selects the
    // lighter amber, which keeps contrast on dark backgrounds.
    val isDark = scheme.surface.luminance() < 0.5f
    // The primary button uses fixed amber tones, while the secondary button follows the theme's
    // primary colour.
    val accent = if (primary) {
        if (isDark) Color(0xFFFFC66D) else Color(0xFF9A4E00)
    } else {
        scheme.primary
    }
    // Remembering the source keeps it stable across recompositions. Passing the same source to
    // clickable lets the pressed flag follow this button's touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(50)

    // Clipping before clickable keeps the ripple inside the pill. Padding comes after clickable,
    // so the gradient and border are inset by 6dp vertically while the touch area keeps the full
    // 48dp height.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .semantics { contentDescription = label }
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClickLabel = label,
                onClick = onClick,
            )
            .padding(vertical = 6.dp)
            .background(
                Brush.linearGradient(
                    listOf(
                        accent.copy(alpha = if (pressed) 0.35f else 0.22f),
                        scheme.primary.copy(alpha = if (pressed) 0.24f else 0.08f),
                    ),
                ),
                shape,
            )
            .border(
                1.dp,
                accent.copy(alpha = if (pressed) 0.95f else 0.55f),
                shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(26.dp)) {
            // The icon coordinates are fractions of the smaller side, so the shapes stay
            // proportional and inside the canvas.
            val w = size.minDimension
            if (primary) {
                // Four-pointed star built from quadratic curves around (cx, cy)
                fun sparkle(cx: Float, cy: Float, r: Float) {
                    val path = Path().apply {
                        moveTo(cx, cy - r)
                        quadraticTo(cx + 0.18f * r, cy - 0.18f * r, cx + r, cy)
                        quadraticTo(cx + 0.18f * r, cy + 0.18f * r, cx, cy + r)
                        quadraticTo(cx - 0.18f * r, cy + 0.18f * r, cx - r, cy)
                        quadraticTo(cx - 0.18f * r, cy - 0.18f * r, cx, cy - r)
                        close()
                    }
                    drawPath(path, accent)
                }
                // One large sparkle sits left of centre, a small one at upper right and a smaller
                // one at lower right.
                sparkle(0.43f * w, 0.54f * w, 0.37f * w)
                sparkle(0.81f * w, 0.20f * w, 0.13f * w)
                sparkle(0.84f * w, 0.80f * w, 0.09f * w)
            } else {
                // The outline is a closed six-vertex polygon that runs from the top point down to
                // the lower tip and back.
                val bolt = Path().apply {
                    moveTo(0.60f * w, 0.06f * w)
                    lineTo(0.22f * w, 0.55f * w)
                    lineTo(0.46f * w, 0.55f * w)
                    lineTo(0.36f * w, 0.94f * w)
                    lineTo(0.80f * w, 0.40f * w)
                    lineTo(0.55f * w, 0.40f * w)
                    close()
                }
                drawPath(bolt, accent)
                // Two faint dots at opposite corners flank the bolt.
                drawCircle(accent.copy(alpha = 0.55f), radius = 0.035f * w, center = Offset(0.18f * w, 0.22f * w))
                drawCircle(accent.copy(alpha = 0.55f), radius = 0.035f * w, center = Offset(0.83f * w, 0.76f * w))
            }
        }
    }
}
