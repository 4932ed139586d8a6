/*
 * Renders one video card in a lazy list: a thumbnail with a watched-progress bar over it, and a
 * one-line caption. Callers invoke it with an index into items. Tapping the card plays that video,
 * handing over the contents of continueList rather than items. The caption switches between the
 * title and a number from numbers.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity

internal class LibraryItemContent(
    private val items: List<VideoEntity>,
    private val onPlay: (VideoEntity, List<VideoEntity>) -> Unit,
    private val continueList: State<List<VideoEntity>>,
    private val numbers: Map<String, Int>,
    private val app: App,
    private val numOn: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        val v = items[i]
        // continueList is read inside onClick, so onPlay gets whatever that list holds when
        // tapped, not when composed.
        Column(
            Modifier
                .width(140.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = { onPlay(v, continueList.value) },
                    onLongClick = {},
                ),
            Arrangement.Top, Alignment.Start,
        ) {
            // The bar sits on the bottom edge of the 1.6:1 thumbnail. Example: positionMs 30000
            // with durationMs 120000 gives 0.25; with durationMs 0 the divisor becomes 1, giving
            // 30000, which is clamped to 1.
            Box(contentAlignment = Alignment.TopStart) {
                Thumb(
                    app, v.thumbId,
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.6f),
                )
                // Watched fraction, guarded against a zero duration
                LinearProgressIndicator(
                    progress = {
                        (v.positionMs.toFloat() / v.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
                    },
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp),
                )
            }
            // The number is shown only when numOn is true and numbers has an entry for the id;
            // otherwise the title is shown, cut to one line with an ellipsis.
            Text(
                if (numOn.value && numbers[v.id] != null) numbers[v.id].toString()
                else v.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(8.dp),
            )
        }
    }
}
