/*
 * Draws the app icon as vector shapes on a Canvas and pairs it with a bold text label. AppIcon
 * derives every coordinate from the canvas's shorter side, so the drawing scales with the
 * requested size. Its layers are clipped to a rounded square or circle and painted back to front.
 * BrandMark stacks AppIcon above the "POVI" text, centered, with a gap that depends on the icon
 * size.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Vektor-Abbild des App-Icons für In-App-Flächen.
 * „POVI"-Schriftzug absichtlich NICHT enthalten — siehe [BrandMark].
 */
@Composable
fun AppIcon(size: Dp, modifier: Modifier = Modifier, round: Boolean = false) {
    Canvas(modifier = modifier.size(size)) {
        // u is the shorter side, and every proportion below multiplies it. For example, at u = 100
        // px the outer ring radius is 31 px.
        val u = this.size.minDimension
        // round = true sets the corner radius to half the side, which turns the clip into a
        // circle. Otherwise it is 26% of the side, or 26 px at u = 100.
        val bgRadius = CornerRadius(if (round) u / 2f else u * 0.26f)

        val clip = Path().apply {
            addRoundRect(RoundRect(0f, 0f, u, u, bgRadius))
        }

        // Intersect keeps only pixels inside the rounded shape, so layers that reach past the edge
        // are cut off.
        clipPath(clip, clipOp = ClipOp.Intersect) {
            // Diagonaler Hintergrund-Verlauf + radialer Schein von unten
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFF2A1709), Color(0xFF0B0A09)),
                    start = Offset(0f, 0f),
                    end = Offset(u, u),
                ),
            )
            // The glow is centered at 95% of the height with radius 0.6u. At u = 100 it spans y
            // from 35 to 155, so only its upper part stays visible.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0x66FF7A1F), Color.Transparent),
                    center = Offset(u / 2f, u * 0.95f),
                    radius = u * 0.6f,
                ),
                radius = u * 0.6f,
                center = Offset(u / 2f, u * 0.95f),
            )

            val ringCenter = Offset(u / 2f, u / 2f)

            // The ring comes from a gradient disc with a smaller dark disc painted over it. At u =
            // 100 that leaves a band 31 − 23 = 8 px wide, and swapping the two draws would hide
            // the dark core.
            drawCircle(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFFFC08A), Color(0xFFFF7A1F), Color(0xFF9A3A06)),
                    start = Offset(u * 0.2f, u * 0.2f),
                    end = Offset(u * 0.8f, u * 0.8f),
                ),
                radius = u * 0.31f * 1.0f,
                center = ringCenter,
            )
            // Innerer Ring-Kern, über den äußeren Kreis gemalt
            drawCircle(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFF120A04), Color(0xFF3A1D0A)),
                    start = Offset(u * 0.3f, u * 0.3f),
                    end = Offset(u * 0.7f, u * 0.7f),
                ),
                radius = u * 0.23f,
                center = ringCenter,
            )

            // Play-Dreieck mit versetztem Schatten darunter
            val tri = Path().apply {
                // At u = 100 the vertices are (45,39), (45,61) and (64,50), so the tip points
                // right at the vertical center.
                moveTo(u * 0.45f, u * 0.39f)
                lineTo(u * 0.45f, u * 0.61f)
                lineTo(u * 0.64f, u * 0.5f)
                close()
            }
            val shadow = Path().apply {
                // Each vertex is the triangle's vertex shifted by 0.015u right and 0.025u down, or
                // 1.5 px and 2.5 px at u = 100.
                moveTo(u * 0.465f, u * 0.415f)
                lineTo(u * 0.465f, u * 0.635f)
                lineTo(u * 0.655f, u * 0.525f)
                close()
            }
            // The shadow is painted first so the triangle covers it except along the offset edges.
            drawPath(
                path = shadow,
                color = Color(0x99000000),
            )
            drawPath(
                path = tri,
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFFFE2C7), Color(0xFFFF9A4D)),
                    start = Offset(u * 0.45f, u * 0.39f),
                    end = Offset(u * 0.64f, u * 0.61f),
                ),
            )
        }
    }
}

/**
 * App-Icon + „POVI"-Schriftzug als gemeinsame Marke; das Icon kommt aus [AppIcon].
 */
@Composable
fun BrandMark(
    modifier: Modifier = Modifier,
    size: Dp = 38.dp,
    fontSize: Int = 12,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        AppIcon(size = size)
        // Icons wider than 60 dp get a 14 dp gap, and all others, including the 38 dp default, get
        // 4 dp.
        Spacer(Modifier.height(if (size > 60.dp) 14.dp else 4.dp))
        // softWrap = false with maxLines = 1 keeps the label on one line even when it is wider
        // than the icon.
        Text(
            "POVI",
            color = MaterialTheme.colorScheme.primary,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}
