/*
 * Draws small player-control glyphs on a Compose Canvas, choosing one shape per Ico value. Every
 * coordinate is a fraction of the canvas's shorter side, so each glyph scales with the size
 * argument. The flags filled, muted and nudgeLeft each affect a single branch (HEART, SPEAKER and
 * BACK), and the other icons ignore them. Most outlines share one stroke width of 9% of that side.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── Player control icons, drawn on a canvas ─
@Composable
fun PlayerIcon(ico: Ico, color: Color, size: Dp = 24.dp, filled: Boolean = false, muted: Boolean = false, nudgeLeft: Boolean = false) {
    Canvas(Modifier.size(size)) {
        // The shorter side is the unit for all geometry. For example, 24.dp at density 2 gives s =
        // 48 px and a stroke of 4.32 px.
        val s = this.size.minDimension
        val stroke = Stroke(width = s * 0.09f, cap = StrokeCap.Round)
        when (ico) {
            Ico.BACK -> {   // back arrow, optionally shifted left by one stroke width
                // The shift equals the shared stroke width (4.32 px when s = 48). It is subtracted
                // from every x coordinate, so the shaft and the head move together.
                val shift = if (nudgeLeft) s * 0.09f else 0f
                // Slightly heavier than the shared stroke, with a round join so the chevron tip is
                // rounded.
                val arrowStroke = Stroke(width = s * 0.10f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                drawLine(color, Offset(s * .14f - shift, s * .5f), Offset(s * .88f - shift, s * .5f), arrowStroke.width, StrokeCap.Round)
                // The chevron is left open, giving two strokes that meet the shaft's left end at
                // (.14, .5).
                val t = Path(); t.moveTo(s * .44f - shift, s * .2f); t.lineTo(s * .14f - shift, s * .5f); t.lineTo(s * .44f - shift, s * .8f)
                drawPath(t, color, style = arrowStroke)
            }
            Ico.HEART -> {
                // The outline starts at the bottom point and runs through two lobes that meet at
                // the notch (.5, .32). It is mirror-symmetric about x = .5.
                val p = Path(); p.moveTo(s * .5f, s * .86f)
                p.cubicTo(s * .05f, s * .55f, s * .08f, s * .15f, s * .3f, s * .15f)
                p.cubicTo(s * .42f, s * .15f, s * .5f, s * .25f, s * .5f, s * .32f)
                p.cubicTo(s * .5f, s * .25f, s * .58f, s * .15f, s * .7f, s * .15f)
                p.cubicTo(s * .92f, s * .15f, s * .95f, s * .55f, s * .5f, s * .86f); p.close()
                // Without a style argument, drawPath fills the shape.
                if (filled) drawPath(p, color) else drawPath(p, color, style = stroke)
            }
            Ico.SPEAKER -> {
                // The body is a closed polygon: a box from x .1 to .27 widening into a cone that
                // reaches .46.
                val body = Path(); body.moveTo(s * .1f, s * .38f); body.lineTo(s * .27f, s * .38f); body.lineTo(s * .46f, s * .2f); body.lineTo(s * .46f, s * .8f); body.lineTo(s * .27f, s * .62f); body.lineTo(s * .1f, s * .62f); body.close()
                drawPath(body, color)
                if (muted) {
                    // When muted, two crossing diagonals draw an X in the region from .62 to .88.
                    drawLine(color, Offset(s * .62f, s * .38f), Offset(s * .88f, s * .62f), s * .09f, StrokeCap.Round)
                    drawLine(color, Offset(s * .88f, s * .38f), Offset(s * .62f, s * .62f), s * .09f, StrokeCap.Round)
                } else {
                    // Arc angles are in degrees, measured clockwise from three o'clock, so -40
                    // with an 80 sweep spans ±40° around the right horizontal. Both arcs are
                    // centred near y = .5.
                    drawArc(color, -40f, 80f, false, Offset(s * .34f, s * .3f), Size(s * .4f, s * .4f), style = stroke)
                    drawArc(color, -45f, 90f, false, Offset(s * .22f, s * .15f), Size(s * .7f, s * .7f), style = stroke)
                }
            }
            Ico.POWER -> {
                // The arc starts at -60° and sweeps 300°, leaving a 60° gap at the top. The
                // vertical line fills that gap.
                drawArc(color, -60f, 300f, false, Offset(s * .18f, s * .2f), Size(s * .64f, s * .64f), style = stroke)
                drawLine(color, Offset(s * .5f, s * .1f), Offset(s * .5f, s * .5f), s * .09f, StrokeCap.Round)
            }
            Ico.ROTATE -> {
                // This arc runs from -30° to 260°, leaving its gap at the upper right.
                drawArc(color, -30f, 290f, false, Offset(s * .18f, s * .18f), Size(s * .64f, s * .64f), style = stroke)
                // The filled triangle sits in that gap as the arrowhead.
                val arrow = Path(); arrow.moveTo(s * .62f, s * .08f); arrow.lineTo(s * .84f, s * .22f); arrow.lineTo(s * .58f, s * .32f); arrow.close()
                drawPath(arrow, color)
            }
            Ico.PLAY -> { val t = Path(); t.moveTo(s * .25f, s * .12f); t.lineTo(s * .25f, s * .88f); t.lineTo(s * .85f, s * .5f); t.close(); drawPath(t, color) }
            Ico.PAUSE -> {
                // Two bars .22 wide, leaving a gap between x .42 and .58.
                drawRoundRect(color, Offset(s * .2f, s * .12f), Size(s * .22f, s * .76f), CornerRadius(s * .05f))
                drawRoundRect(color, Offset(s * .58f, s * .12f), Size(s * .22f, s * .76f), CornerRadius(s * .05f))
            }
            // A bar ending at x .24 sits just left of a triangle whose tip points left to .3.
            Ico.PREV -> { drawRect(color, Offset(s * .14f, s * .2f), Size(s * .1f, s * .6f)); val t = Path(); t.moveTo(s * .86f, s * .2f); t.lineTo(s * .86f, s * .8f); t.lineTo(s * .3f, s * .5f); t.close(); drawPath(t, color) }
            // This is the PREV shape mirrored by x → 1 − x.
            Ico.NEXT -> { drawRect(color, Offset(s * .76f, s * .2f), Size(s * .1f, s * .6f)); val t = Path(); t.moveTo(s * .14f, s * .2f); t.lineTo(s * .14f, s * .8f); t.lineTo(s * .7f, s * .5f); t.close(); drawPath(t, color) }
            Ico.TRASH -> {   // lid, handle, bin outline and three ribs
                drawLine(color, Offset(s * .16f, s * .24f), Offset(s * .84f, s * .24f), s * .09f, StrokeCap.Round)
                drawLine(color, Offset(s * .4f, s * .12f), Offset(s * .6f, s * .12f), s * .09f, StrokeCap.Round)
                // The bin is left open at the top because the lid line above covers it. Its sides
                // taper from .24/.76 to .3/.7.
                val bin = Path(); bin.moveTo(s * .24f, s * .32f); bin.lineTo(s * .3f, s * .88f); bin.lineTo(s * .7f, s * .88f); bin.lineTo(s * .76f, s * .32f)
                drawPath(bin, color, style = stroke)
                // The ribs are 80% of the stroke width.
                for (x in listOf(.4f, .5f, .6f)) drawLine(color, Offset(x * s, s * .42f), Offset(x * s, s * .76f), s * .09f * .8f, StrokeCap.Round)
            }
            // Three equal-length bars at quarter heights.
            Ico.FILTER -> { for (f in listOf(.25f, .5f, .75f)) drawLine(color, Offset(s * .15f, f * s), Offset(s * .85f, f * s), s * .09f, StrokeCap.Round) }
            Ico.SEARCH -> {   // magnifying glass
                // The lens is centred at (.4, .4) with radius .28. The handle starts at (.61,
                // .61), about .297 from that centre, just outside the rim.
                drawCircle(color, s * .28f, Offset(s * .4f, s * .4f), style = stroke)
                drawLine(color, Offset(s * .61f, s * .61f), Offset(s * .9f, s * .9f), s * .09f, StrokeCap.Round)
            }
        }
    }
}
