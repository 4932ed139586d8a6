/*
 * Builds the library screen's grid. Invoking LibraryGridContent with a LazyGridScope calls
 * gridItems, which adds one LibraryCard per VideoItem. Each card is a rounded surface holding a
 * thumbnail, a watched-progress bar and a one-line label. A tap goes to LibraryItemClick and a
 * long press to LibraryItemToggle, and both get the same selected state that the card reads to
 * draw its border.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.belnevex.vault.App
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.VideoItem

// Grid content of the library screen; the captured values are passed on to the content builder.
internal class LibraryGridContent(
    private val items: State<List<VideoItem>>,
    private val app: App,
    private val numbers: Map<String, Int>,
    private val selecting: Boolean,
    private val onPlay: (VideoEntity, List<VideoEntity>) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val numOn: State<Boolean>
) : (LazyGridScope) -> Unit {

    /**
     * Argument order must match gridItems, with the scope last; the same captured values are
     * forwarded on every invocation.
     */
    override fun invoke(scope: LazyGridScope) {
        gridItems(items, app, numbers, selecting, onPlay, selected, numOn, scope)
    }
}

/** The library as a grid: one card per item; a tap plays or, while selecting, selects; a long press selects. */
private fun gridItems(
    items: State<List<VideoItem>>, app: App, numbers: Map<String, Int>, selecting: Boolean,
    onPlay: (VideoEntity, List<VideoEntity>) -> Unit, selected: MutableState<Set<String>>, numOn: State<Boolean>,
    scope: LazyGridScope,
) {
    // items.value is read when this grid content runs, so the cards follow the current list. Each
    // card is keyed by its video id, so it keeps its identity when the list changes order; Compose
    // does not accept two items with the same key.
    scope.items(items.value, key = { it.video.id }) { LibraryCard(app, it, items, numbers, numOn, selecting, onPlay, selected) }
}

/** A library card: thumbnail with the watched share, then the number (when numbering is on) or the title. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LibraryCard(
    app: App, item: VideoItem, items: State<List<VideoItem>>, numbers: Map<String, Int>, numOn: State<Boolean>,
    selecting: Boolean, onPlay: (VideoEntity, List<VideoEntity>) -> Unit, selected: MutableState<Set<String>>,
    modifier: Modifier = Modifier,
) {
    val v = item.video
    // The border is always applied, but its width is 0 dp unless the id is in selected, so only
    // selected cards show the 3 dp primary-colored outline.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(if (v.id in selected.value) 3.dp else 0.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp))
            .combinedClickable(
                onClick = LibraryItemClick(selecting, item, onPlay, selected, items),
                onLongClick = LibraryItemToggle(item, selected),
            ),
    ) {
        // The Box stacks the progress bar over the bottom edge of the thumbnail instead of placing
        // it below.
        Box {
            // The 1.6 ratio ties height to width, so a card 160 dp wide gets a 100 dp tall
            // thumbnail.
            Thumb(app, v.thumbId, Modifier.fillMaxWidth().aspectRatio(1.6f))
            // coerceAtLeast(1) avoids dividing by zero when durationMs is 0. For example, 30000 of
            // 120000 ms gives 0.25, and a position past the duration is clamped to 1.
            LinearProgressIndicator(
                progress = { (v.positionMs.toFloat() / v.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f) },
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp),
            )
        }
        // The number is shown only when numOn is true and numbers has this id. For example, an id
        // mapped to 7 shows "7"; otherwise the title is shown.
        Text(
            numbers[v.id]?.takeIf { numOn.value }?.toString() ?: v.title,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(8.dp),
        )
    }
}
