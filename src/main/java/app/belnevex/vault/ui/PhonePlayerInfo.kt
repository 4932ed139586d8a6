/*
 * Lays out the text parts of a phone player overlay: a heading with a title and a time string, and
 * a footer with a video-quality label and a row of actions supplied by the caller. Both the
 * heading and the footer read the font scale from LocalDensity and the available width from
 * BoxWithConstraints. From these they choose between a stacked Column and a side-by-side Row. The
 * footer draws its label through PhoneVideoQuality, so the label's accessibility text is the same
 * in both layouts.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PhonePlayerHeading(title: String, time: String, modifier: Modifier = Modifier) {
    // The stacked layout is forced even on wide screens only when fontScale is strictly above 1.3,
    // so a scale of exactly 1.3 still gets the row.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = modifier) {
        // Stack title and time when the width is narrow or the font is scaled up
        if (maxWidth < 220.dp || fontScale > 1.3f) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    title,
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The time can use up to three lines here because it has the full width and may
                // wrap. tnum asks for tabular digits, so changing numbers keep a steady width.
                Text(
                    time,
                    color = Color.White,
                    fontSize = 14.sp,
                    maxLines = 3,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Row measures the unweighted time first and then gives the title whatever width
                // is left, so a long title is cut short with an ellipsis instead of pushing the
                // time aside.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // With softWrap off and one line, the time stays on a single line at its full
                // natural width.
                Text(
                    time,
                    color = Color.White,
                    fontSize = 14.sp,
                    textAlign = TextAlign.End,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

@Composable
fun PhoneVideoQuality(quality: String, modifier: Modifier = Modifier) {
    Text(
        text = quality,
        modifier = modifier.semantics {
            // Screen readers hear a fixed label followed by the quality text, not the bare string.
            contentDescription = "Качество видео: $quality"
        },
        color = Color.White,
        fontSize = 12.sp,
    )
}

@Composable
fun PhonePlayerFooter(quality: String, actions: @Composable RowScope.() -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Put the actions below the quality label when the width is narrow or the font is scaled up
        if (maxWidth < 480.dp || fontScale > 1.3f) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PhoneVideoQuality(
                    quality = quality,
                    modifier = Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 4.dp),
                )
                // actions runs in RowScope in both branches, so callers can use weight or other
                // Row modifiers.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    content = actions,
                )
            }
        } else {
            // Example: at 600.dp the actions take a fixed 280.dp and the weighted label gets
            // 320.dp, of which 16.dp is padding, leaving 304.dp for text. At exactly 480.dp this
            // branch is still chosen, and the text gets 184.dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PhoneVideoQuality(
                    quality = quality,
                    modifier = Modifier.weight(1f).padding(start = 8.dp, end = 8.dp),
                )
                // This width stays the same however many actions the caller supplies.
                Row(
                    modifier = Modifier.width(280.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    content = actions,
                )
            }
        }
    }
}
