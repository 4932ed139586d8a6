/*
 * Builds two pieces of the TV library grid: a header item and one cell per video. Both classes
 * take shared MutableState holders from the caller and write to them on clicks. The screen that
 * owns those holders then recomposes. Library view flags go through setView, which changes
 * libState at once and posts the new value to the phone on an IO coroutine. LibStageItem picks a
 * video by grid index and sends it either to the photo viewer state or to the player state,
 * depending on its file extension.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.belnevex.vault.App
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.library.MediaFiles
import app.belnevex.vault.remote.RemoteClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Header item of the library grid: title, view toggles, plan buttons, filters and continue watching. */
internal class LibStageHeader(
    private val client: RemoteClient,
    private val lib: RLib,
    private val continueItems: List<RVideo>,
    private val app: App,
    private val phoneName: String,
    private val scope: CoroutineScope,
    private val libState: MutableState<RLib?>,
    private val reloadState: MutableState<Int>,
    private val planDlgState: MutableState<String?>,
    private val planMsgState: MutableState<String?>,
    private val mediaState: MutableState<GalleryFilter>,
    private val mediaMenuState: MutableState<Boolean>,
    private val filterState: MutableState<String>,
    private val videos: List<RVideo>,
    private val sortState: MutableState<RSort>,
    private val ascState: MutableState<Boolean>,
    private val continueCollapsedState: MutableState<Boolean>,
    private val numbers: Map<String, Int>,
    private val blur: Boolean,
    private val thumbCache: LibStageThumbCache,
    private val playingState: MutableState<Pair<List<RVideo>, Int>?>,
) {
    /**
     * Content is an extension on LazyGridItemScope, so it can only be called inside a grid item.
     * It reads several state holders, and any change to them recomposes the whole header.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Povi", color = MaterialTheme.colorScheme.primary,
                    fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // The status line shows the phone name, this build's version text and the peer
                // version from the client, with fixed text when the peer version is null.
                // weight(1f) makes it fill the free width, which pushes the buttons to the right
                // end of the row.
                Text(
                    "$phoneName · ТВ 1.0.197 · телефон ${client.peerVersion ?: "версия неизвестна"}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                )
                // The label gets a check-mark prefix while lib.numbers is true. A click passes the
                // inverted value to setView under the key "numbers".
                TvButton(
                    "${if (lib.numbers) "✓ " else ""}Имена",
                    fontSize = 15,
                    onClick = { setView(lib, scope, libState, client, "numbers", !lib.numbers) },
                )
                // The blur toggle is only composed when lib.blurControl is set.
                if (lib.blurControl) {
                    TvButton(
                        "${if (lib.blur) "✓ " else ""}Скрыть",
                        fontSize = 15,
                        onClick = { setView(lib, scope, libState, client, "blur", !lib.blur) },
                    )
                }
                // A reload is requested by bumping the counter. Only the change of value matters,
                // not the number itself.
                TvButton("Обновить", fontSize = 15, onClick = { reloadState.value += 1 })
            }
            // Warn when the phone runs a different build than this one.
            if (client.peerVersionCode != 197) {
                Hint(
                    "Для стабильной передачи обнови Povi на телефоне и приставке " +
                            "до одной версии."
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The plan buttons only store a mode key, "smart" or "best", in planDlgState.
                // Whatever reads that state shows the dialog.
                TvButton(
                    "⚡ Умный подбор",
                    fontSize = 16,
                    onClick = { planDlgState.value = "smart" },
                )
                TvButton(
                    "✦ Включить лучшее",
                    fontSize = 16,
                    onClick = { planDlgState.value = "best" },
                )
            }
            // The plan message appears only while planMsgState holds a non-null string and is
            // shown in the error color.
            planMsgState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    MediaFilterMenu(mediaState, mediaMenuState)
                }

                val folders = lib.folders
                // Filter keys are "all", "fav" and one key per folder built as "f" plus the
                // folder's first component. For example, folder (3, "Movies") gives the key "f3"
                // with the label "Movies".
                val filters = listOf("all" to "Все папки", "fav" to "★ Избранное") +
                    folders.map { "f${it.first}" to it.second }
                // A chip is selected when its key equals filterState, so exactly the chip matching
                // the current filter is highlighted.
                items(filters) { (key, label) ->
                    Chip(label, filterState.value == key) { filterState.value = key }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each click moves to the next RSort value in declaration order and wraps around.
                // With three values, ordinal 2 becomes (2 + 1) % 3 = 0.
                TvButton(sortState.value.label, fontSize = 15, onClick = {
                    sortState.value = RSort.values()[(sortState.value.ordinal + 1) % RSort.values().size]
                })
                // The arrow shows and flips the ascending flag. Sorting itself is done by whoever
                // reads ascState.
                TvButton(if (ascState.value) "↑" else "↓", fontSize = 15, onClick = { ascState.value = !ascState.value })
                Spacer(Modifier.weight(1f))
                // The count is the size of the videos list exactly as it was passed in.
                Text("Файлов: ${videos.size}", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
            }
            Hint("Долгое нажатие ОК или кнопка меню на пульте: добавить в избранное или убрать.")
            // Continue watching is shown only for the unfiltered library.
            if (continueItems.isNotEmpty() && filterState.value == "all") {
                // The collapse toggle updates the screen state and also writes it to app.settings,
                // so the choice is stored. The content lambda builds a LibStageRow over
                // continueItems and invokes it right away.
                ContinueWatchingSection(
                    collapsed = continueCollapsedState.value,
                    onToggle = {
                        continueCollapsedState.value = !continueCollapsedState.value
                        app.settings.continueWatchingCollapsed = continueCollapsedState.value
                    },
                    tvControls = true,
                    content = {
                        LibStageRow(
                            cont = continueItems,
                            client = client,
                            lib = lib,
                            numbers = numbers,
                            blur = blur,
                            scope = scope,
                            thumbCache = thumbCache,
                            libState = libState,
                            playingState = playingState,
                        ).invoke()
                    },
                )
            }
        }
    }
}

/** The view flag changes here at once and is sent to the phone; a failed post is not rolled back. */
private fun setView(lib: RLib, scope: CoroutineScope, libState: MutableState<RLib?>, client: RemoteClient, key: String, on: Boolean) {
    // Only the key "numbers" changes the numbers flag; every other key sets blur. The state is
    // changed before the coroutine starts, so the screen shows the new flag without waiting for
    // the phone.
    libState.value = if (key == "numbers") lib.copy(numbers = on) else lib.copy(blur = on)
    // The post runs on Dispatchers.IO in the caller's scope, and its result is not awaited here.
    scope.launch(Dispatchers.IO) { libStageSetView(client, key, on) }
}

/** A filter button for the TV screens. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Chip is a TvButton fixed at font size 15 that carries the selected flag through.
    TvButton(label, selected = selected, fontSize = 15, onClick = onClick)
}

/**
 * items is indexed by grid position. list is the sequence that the photo viewer or the player
 * navigates after a cell is opened.
 */
internal class LibStageItem(
    private val items: List<RVideo>,
    private val client: RemoteClient,
    private val lib: RLib,
    private val blur: Boolean,
    private val thumbCache: LibStageThumbCache,
    private val scope: CoroutineScope,
    private val list: List<RVideo>,
    private val numbers: Map<String, Int>,
    private val libState: MutableState<RLib?>,
    private val photosState: MutableState<Pair<List<RVideo>, String>?>,
    private val playingState: MutableState<Pair<List<RVideo>, Int>?>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val v = items[index]
        // The favorite action is rebuilt only when the scope, client, lib or video changes, so
        // recomposition does not create a new one each time.
        val onFav = remember(this.scope, client, lib, v) {
            LibStageToggleFavAction(v, this.scope, client, lib, libState)
        }
        // Фото открываются в просмотрщике фото, остальное — в плеере по списку
        val onOpen: () -> Unit = remember(v, list) {
            {
                // The extension is tested by building the name "x.<ext>" for MediaFiles.isPhoto,
                // so only the extension decides the result.
                if (MediaFiles.isPhoto("x.${v.ext}")) {
                    val ps = list.filter { MediaFiles.isPhoto("x.${it.ext}") }
                    // The viewer receives every photo in list together with this video's id, which
                    // names the photo to start on.
                    photosState.value = ps to v.id
                } else {
                    val ps = list.filter { !MediaFiles.isPhoto("x.${it.ext}") }
                    // The player receives the non-photo entries of list and the position of v
                    // among them. indexOf returns -1 if v is not in that filtered list.
                    playingState.value = ps to ps.indexOf(v)
                }
            }
        }
        // The card gets its label from libStageLabel using the numbers map, plus the lib.thumbs
        // flag, the blur flag, the shared thumbnail cache and both remembered actions.
        RCard(
            client, v,
            libStageLabel(lib, numbers, v), lib.thumbs, blur,
            thumbCache, Modifier, null,
            onFav, onOpen
        )
    }
}
