/*
 * Renders one bookmark row in a lazy list as a clickable column of two to four text lines, taking
 * the entity at the given index from the list captured at construction. The tap and long-press
 * handlers are action objects built fresh from that entity and the caller's MutableState holders,
 * so any state they change belongs to the caller rather than to this class.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.db.BookmarkEntity
import app.belnevex.vault.web.BrowserHolder

internal class BookmarkItemContent(
    private val items: List<BookmarkEntity>,
    private val holder: BrowserHolder,
    private val dialog: MutableState<BrowserDialog?>,
    private val home: MutableState<Boolean>,
    private val addressDirty: MutableState<Boolean>,
    private val address: MutableState<String>,
) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items or the lookup throws, so the lazy list's item count has to
        // match items.size.
        val entity = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = BookmarkOpenAction(entity, holder, home, addressDirty, address),
                    onLongClick = BookmarkDialogAction(entity, dialog),
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to the URL when the title is empty or only whitespace; for example, a
            // title of "  " shows the address instead.
            Text(
                text = entity.title.ifBlank { entity.url },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = entity.url,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Tags and note lines appear only when they hold non-whitespace text, and the note is
            // capped at two lines.
            if (entity.tags.isNotBlank()) {
                Text(
                    text = entity.tags,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (entity.note.isNotBlank()) {
                Text(
                    text = entity.note,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
