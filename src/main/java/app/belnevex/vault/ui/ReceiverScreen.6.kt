/*
 * Renders the TV-side browser for a library held on a connected phone. It loads the library
 * through the remote client, then filters, sorts and numbers the items in a grid under a header of
 * controls. Local state decides what replaces the grid, in a fixed priority: a running playback
 * plan, the photo viewer, a resume player, then the plan dialog. Each one returns early so nothing
 * else composes. Closing either player increments reloadKey, which fetches the library again so
 * resume positions refresh. A failed load shows retry buttons instead of the grid.
 */
package app.belnevex.vault.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.library.MediaFiles
import app.belnevex.vault.library.PhotoDecoder
import app.belnevex.vault.library.Segment
import app.belnevex.vault.remote.RemoteClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When no explicit onBack is passed, the back key does the same thing as "find the phone again".
 */
@Composable
private fun LibStage(
    activity: FragmentActivity,
    app: App,
    client: RemoteClient,
    address: String,
    onRetry: () -> Unit,
    onBack: () -> Unit = onRetry,
) {
    val scope = rememberCoroutineScope()
    // Read from settings only once, on first composition; each toggle writes the new value back to
    // settings.
    var continueCollapsed by remember { mutableStateOf(app.settings.continueWatchingCollapsed) }
    var lib by remember { mutableStateOf<RLib?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The "fav" branch is checked before the startsWith("f") branch, so "fav" is never treated as
    // a folder; "f7" selects the folder whose id prints as 7.
    var query by remember { mutableStateOf("all") } // "all", "fav" or "f" + folder id
    var sort by remember { mutableStateOf(RSort.ADDED) }
    var newFirst by remember { mutableStateOf(false) } // false = descending order
    // The list to play paired with the index to start at, so the player can move through the whole
    // resume row.
    var resumeAt by remember { mutableStateOf<Pair<List<RVideo>, Int>?>(null) }
    // The photo subset paired with the id of the photo to open first.
    var photoSame by remember { mutableStateOf<Pair<List<RVideo>, String>?>(null) }
    var filter by remember { mutableStateOf(GalleryFilter.ALL) }
    var menuOpen by remember { mutableStateOf(false) }
    // Incrementing this restarts the LaunchedEffect below, which loads the library again.
    var reloadKey by remember { mutableStateOf(0) }
    // Posters already fetched this session, by video id.
    val thumbCache = remember { mutableMapOf<String, Bitmap>() }

    // runCatching turns any exception from client.lib into an error message instead of a crash;
    // the call runs on the IO dispatcher.
    LaunchedEffect(reloadKey) {
        val r = withContext(Dispatchers.IO) { runCatching { client.lib() } }
        // Clearing error on success means a successful retry hides the message; a failure leaves
        // the old lib in place, but the non-null error still hides the grid.
        r.onSuccess { lib = it; error = null }
            .onFailure {
                // An authorization refusal gets its own message; every other failure is reported
                // as a lost connection.
                error = if (it is RemoteClient.NotAuthorized) "Доступ закрыт на телефоне"
                else "Связь с телефоном потеряна"
            }
    }
    var planFor by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf<Pair<List<Segment>, Boolean>?>(null) }
    var planNote by remember { mutableStateOf<String?>(null) }

    // Full-screen player and photo viewer replace the library while open.
    playing?.let { (list, kids) ->
        RPlayer(
            client = client,
            videos = list.map {
                // Each segment is rewrapped as an RVideo: the flag after the collection id is
                // false, the two numbers are 0 and the list is empty. The extension is the text
                // after the last dot of originalName, or "" if there is no dot.
                RVideo(it.video.id, it.video.title, it.video.durationMs, it.video.sizeBytes,
                    it.video.favorite, it.video.collectionId, false, it.video.addedAt,
                    it.video.originalName.substringAfterLast('.', ""), 0, 0, emptyList())
            },
            index = 0,
            thumbOf = { null },
            segments = list, kidsMode = kids, onBack = { playing = null; reloadKey++ },
        )
        // Returning here means the BackHandler further down is not registered while the player is
        // shown.
        return
    }
    photoSame?.let { (list, startId) ->
        PhotoScreen(list.map { PhotoItem(it.id, it.title) }, startId,
            { id ->
                client.request("GET", "/v/$id").use { resp ->
                    if (resp.code != 200) {
                        // Any status other than 200 gives the viewer null for that photo.
                        null
                    } else {
                        // The whole body is held in memory, with the size limit passed to bytes;
                        // the decoder gets a factory, so every call it makes reads a fresh stream
                        // over the same array.
                        val bytes = resp.bytes(64 * 1024 * 1024)
                        PhotoDecoder.decode { ByteArrayInputStream(bytes) }
                    }
                }
            },
            onBack = { photoSame = null })
        return
    }
    // The label is the 1-based position in the list, found with indexOf: the second of four items
    // reads "2 / 4".
    resumeAt?.let { at ->
        RPlayer(client, at.first, at.second, { v -> "${at.first.indexOf(v) + 1} / ${at.first.size}" },
            onBack = { resumeAt = null; reloadKey++ })
        return
    }

    BackHandler { onBack() }

    val l = lib
    // lib is null only until the first successful load, and an error hides even a library that
    // loaded earlier.
    if (l == null || error != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = error ?: "Загружаю библиотеку…", fontSize = 22.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            if (error != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TvButton("Повторить") { reloadKey++ }
                    TvButton("Найти телефон снова") { onRetry() }
                }
            }
        }
        return
    }

    // Recomputed only when the library, query, sort, order or filter changes, so a reload (a new
    // l) filters again.
    val shown = remember(l, query, sort, newFirst, filter) {
        val search = ""
        l.videos
            .filter {
                when {
                    query == "fav" -> it.fav
                    query.startsWith("f") -> it.folder?.toString() == query.drop(1)
                    else -> true
                } && filter.matches(!MediaFiles.isPhoto("x." + it.ext)) &&
                    (search.isEmpty() || it.title.lowercase().contains(search))
            }
            .let { list ->
                when (sort) {
                    // Every branch sorts ascending, and the step at the end reverses the list
                    // unless newFirst is set. With ADDED and newFirst false, the largest added
                    // value comes first.
                    RSort.ADDED -> list.sortedBy { it.added }
                    RSort.DUR -> list.sortedBy { it.dur }
                    RSort.SIZE -> list.sortedBy { it.size }
                    RSort.TITLE -> list.sortedBy { it.title.lowercase() }
                    RSort.LAST -> list.sortedBy { it.last }
                }
            }
            .let { if (newFirst) it else it.reversed() }
    }
    // 1-based position of each video in the shown list.
    val numbers = remember(shown) { shown.withIndex().associate { (i, v) -> v.id to i + 1 } }
    // "Вернуться к" row: videos started but not finished, most recently watched first.
    val resume = remember(l) {
        // pos must be more than 5000 past the start and more than 5000 before dur: with dur 60000,
        // only pos 5001..54999 counts. last > 0 excludes items with no recorded viewing, and only
        // the 10 with the highest last are kept.
        l.videos
            .filter { it.pos > 5000 && it.pos < it.dur - 5000 && it.last > 0 }
            .sortedByDescending { it.last }
            .take(10)
    }
    // Thumbnails blur only when both library flags are set.
    val blurred = l.blurControl && l.blur

    // On confirm the dialog closes first; the segments are then built on IO from the currently
    // shown list. Success starts playback with the chosen kids flag, and failure puts the
    // exception message into the header text below.
    planFor?.let { id ->
        PlanDialog(id, l, shown.size, { planFor = null }) { mode, count, shuffle, kids ->
            planFor = null
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) { RSegment.build(client, l, shown, id, mode, count, shuffle) }
                }
                    .onSuccess { planNote = null; playing = it to kids }
                    .onFailure { planNote = it.message }
            }
        }
        return
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(220.dp),
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header row spans every column of the adaptive grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(address, fontSize = 16.sp, color = Color(0xFF9A9A9A))
                if (resume.isNotEmpty()) {
                    TvButton("Вернуться к") {
                        // The new value is stored in settings right away, so the row keeps its
                        // collapsed or open state the next time the screen is built.
                        continueCollapsed = continueCollapsed != true
                        app.settings.continueWatchingCollapsed = continueCollapsed
                    }
                    if (continueCollapsed != true) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The index is stored with the whole list, so the player opens at the
                            // tapped item.
                            resume.forEachIndexed { i, v ->
                                TvButton(v.title) { resumeAt = resume to i }
                            }
                        }
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    listOf("all" to "Всё", "fav" to "Избранное").forEach { (id, label) ->
                        TvButton(label, onClick = { query = id })
                    }
                    TvButton(if (newFirst) "Сначала новые" else "Сначала старые", onClick = { newFirst = !newFirst })
                    TvButton(
                        when (sort) {
                            RSort.ADDED -> "По дате"
                            RSort.DUR -> "По длине"
                            RSort.SIZE -> "По размеру"
                            RSort.TITLE -> "А–Я"
                            RSort.LAST -> "По просмотру"
                        },
                        onClick = { sort = RSort.values()[(sort.ordinal + 1) % RSort.values().size] },
                    )
                    // Opens or closes the filter row; choosing a filter there also closes it.
                    TvButton(filter.name, onClick = { menuOpen = !menuOpen })
                    l.folders.forEach { (id, name) -> TvButton(name, onClick = { query = "f$id" }) }
                }
                if (menuOpen) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GalleryFilter.values().forEach { f ->
                            TvButton(f.name, onClick = { filter = f; menuOpen = false })
                        }
                    }
                }
                planNote?.let { Text(it, fontSize = 18.sp) }
                Text("Всего: ${shown.size}", fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Keying items by id keeps each grid item's state tied to the same video when the list is
        // re-sorted.
        items(shown, key = { it.id }) { v ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only cached bitmaps are drawn; a video with no entry shows its title button
                // only.
                thumbCache[v.id]?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = null,
                        modifier = if (blurred) Modifier.fillMaxWidth().blur(16.dp) else Modifier.fillMaxWidth(),
                    )
                }
                // The number comes from numbers, so it matches the item's position in the current
                // shown list.
                TvButton("${numbers[v.id]}. ${v.title}") {
                    if (MediaFiles.isPhoto("x." + v.ext)) {
                        // The viewer gets only the photos from the current shown list and opens at
                        // the tapped one; any other item opens the plan dialog.
                        photoSame = shown.filter { MediaFiles.isPhoto("x." + it.ext) } to v.id
                    } else {
                        planFor = v.id
                    }
                }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text("Видео на телефоне создаются и смотрятся только через плеер, без системной галереи.", fontSize = 14.sp, color = Color(0xFF9A9A9A))
        }
    }
}

/**
 * The declaration order sets the order in which the sort button cycles.
 */
private enum class RSort { ADDED, DUR, SIZE, TITLE, LAST }
