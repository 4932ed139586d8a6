/*
 * Builds the header cell of the gallery grid from three parts: a title row with the phone name and
 * Refresh/Back buttons, a horizontal row holding the filter control followed by one button per
 * folder, and a hint line. The class holds no state of its own. It reads its constructor values
 * and changes only the MutableState holders it receives: Refresh bumps reloadState, the folder
 * buttons set folderState, and the filter item gets filterState and filterMenuState.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.gallery.GalleryFilter

/** Шапка галереи: заголовок, кнопки, фильтр, ряд папок и подсказка. */
internal class GalleryStageHeader(
    private val folders: List<String>,
    private val list: List<GalleryItem>,
    private val phoneName: String,
    private val onBack: () -> Unit,
    private val reloadState: MutableState<Int>,
    private val filterState: MutableState<GalleryFilter>,
    private val filterMenuState: MutableState<Boolean>,
    private val folderState: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        // Stacks the three sections top to bottom, 12 dp apart and aligned to the
        // start edge.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Просмотр",
                     color = MaterialTheme.colorScheme.primary,
                     fontSize = 28.sp,
                     fontWeight = FontWeight.Bold)
                // Weight 1f gives the phone name the row width left over,
                // which pushes both buttons to the right edge.
                Text(text = phoneName,
                     color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                     modifier = Modifier.weight(1f))
                // Refresh increments a counter instead of setting a flag,
                // so every press yields a new value (for example 3 becomes
                // 4), even on repeated presses.
                TvButton(text = "Обновить",
                         fontSize = 15,
                         onClick = { reloadState.value = reloadState.value + 1 })
                TvButton(text = "Назад",
                         fontSize = 15,
                         onClick = { onBack() })
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The filter control is always the first entry, ahead of
                // the folders, and it is the only entry when folders is
                // empty.
                item { MediaFilterMenu(filterState, filterMenuState) }
                // One instance is built per run of this row's content and
                // shared by every folder slot, which passes in its own
                // index.
                val content = FolderRowButton(folders, folderState)
                // No key function is given, so slots are identified by
                // position; the content-type selector returns null for
                // every folder, giving them all one type.
                items(folders.size,
                      contentType = ContentTypeByIndex({ null }, folders)) { index ->
                    content.invoke(this, index)
                }
            }
            // The hint depends only on list: an empty list explains how to
            // supply media, and otherwise the hint shows list.size (12 for
            // a twelve-item list) plus the remote-control controls.
            Text(text =
                 if (list.isEmpty()) {
                     "Здесь пусто. На телефоне дай доступ к галерее или выбери фото и видео вручную."
                 } else {
                     "Файлов: ${list.size}. ОК — открыть; в фото ← → листать, ОК — слайд-шоу."
                 },
                 color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
        }
    }
}

/** The media filter as a button that opens a row of all filters; choosing one closes the row. */
@Composable
internal fun MediaFilterMenu(filterState: MutableState<GalleryFilter>, menuState: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TvButton(filterState.value.name, fontSize = 15, onClick = { menuState.value = !menuState.value })
        if (menuState.value) GalleryFilter.values().forEach { f ->
            TvButton(f.name, selected = f == filterState.value, fontSize = 15,
                onClick = { filterState.value = f; menuState.value = false })
        }
    }
}
