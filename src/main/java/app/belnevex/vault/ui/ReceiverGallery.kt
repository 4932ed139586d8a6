/*
 * Shows the phone's photos and videos as a browsable TV grid fetched from the remote client.
 * GalleryStage loads the item list, then either shows a loading or error screen, the filtered
 * grid, or hands off to a full-screen viewer. Picking a card stores the matching list and index in
 * photoOpen or videoOpen, and the next composition returns early into PhotoViewer or RPlayer until
 * its close callback clears that state. GCard thumbnails share one per-stage cache, and
 * PhotoViewer drives its own slideshow, auto-hiding caption and retry flow from keyed effects.
 */
package app.belnevex.vault.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.remote.RemoteClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TV gallery stage showing the phone's photos and videos: videos open
 * [RPlayer], photos open [PhotoViewer].
 */

// ---- items ---------------------------------------------------------------

/** A gallery item's thumbnail from the phone; null when it is missing or cannot be decoded. */
private fun loadThumb(client: RemoteClient, item: GalleryItem): ImageBitmap? =
    client.thumb("g:${item.id}")?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap() }

/**
 * Only "id" is required, so an entry without it throws; the other fields fall back to false, empty
 * string or 0. A missing "items" array also throws, and the caller turns either failure into the
 * error screen.
 */
private fun parseGallery(j: JSONObject): List<GalleryItem> {
    val arr = j.getJSONArray("items")
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        GalleryItem(
            o.getString("id"), o.optBoolean("video"), o.optString("name"),
            o.optLong("date"), o.optLong("dur"), o.optLong("size"),
            o.optString("folder")
        )
    }
}

@Composable
fun GalleryStage(client: RemoteClient, phoneName: String, onBack: () -> Unit) {
    // A null value means nothing has loaded yet, which is what selects the loading text below.
    val items = remember { mutableStateOf<List<GalleryItem>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumping this counter is the only way to refetch, because it is the key of the load effect.
    val retry = remember { mutableStateOf(0) }
    val filterState = remember { mutableStateOf(GalleryFilter.ALL) }
    val filter by filterState
    val folderState = remember { mutableStateOf<String?>(null) }
    val folder by folderState
    val showFiltersState = remember { mutableStateOf(false) }
    // A non-null pair holds the list to page through and the start index, and it takes over the
    // whole stage.
    val photoOpenState = remember { mutableStateOf<Pair<List<GalleryItem>, Int>?>(null) }
    var photoOpen by photoOpenState
    val videoOpenState = remember { mutableStateOf<Pair<List<RVideo>, Int>?>(null) }
    var videoOpen by videoOpenState
    // Thumbnail cache shared by the cards.
    val thumbs = remember { object : HashMap<String, ImageBitmap?>() {} }

    // The fetch and parse run on the IO dispatcher inside runCatching, so network and JSON errors
    // become the error message rather than a crash.
    LaunchedEffect(retry.value) {
        withContext(Dispatchers.IO) { runCatching { parseGallery(client.gallery()) } }
            .onSuccess { items.value = it; error.value = null }
            .onFailure {
                // A NotAuthorized failure gets its own fixed message; any other failure shows the
                // exception's message, or a fallback when it has none.
                error.value = when (it) {
                    is RemoteClient.NotAuthorized -> "Доступ закрыт на телефоне"
                    else -> it.message ?: "Связь с телефоном потеряна"
                }
            }
    }

    // The viewers return before the grid's BackHandler is registered, so Back is handled only by
    // the open viewer, and closing it restores the grid with its filter and folder state kept.
    val p = photoOpen
    if (p != null) {
        PhotoViewer(client, p.first, p.second) { photoOpen = null }
        return
    }
    val vList = videoOpen
    if (vList != null) {
        RPlayer(
            client, vList.first, vList.second,
            numbersOf = { null },
            onClose = { videoOpen = null }
        )
        return
    }
    BackHandler { onBack() }

    val all = items.value
    // While an error is set, this screen stays up even during a retry and even if items from an
    // earlier load exist. Only a successful load clears it.
    if (all == null || error.value != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                error.value ?: "Загружаю фото и видео…",
                fontSize = 22.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            if (error.value != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TvButton("Повторить") { retry.value++ }
                    TvButton("Назад", onClick = onBack)
                }
            }
        }
        return
    }

    // These are the 12 most common folders by item count. Blank names are removed after taking 12,
    // so fewer can appear, for example when items with no folder rank among the top 12.
    val folders = remember(all) {
        all.groupingBy { it.folder }.eachCount().entries
            .sortedByDescending { it.value }
            .take(12).map { it.key }.filter { it.isNotBlank() }
    }
    // A folder of null means all folders. Recomputed only when the data, the type filter or the
    // folder changes.
    val shown = remember(all, filter, folder) {
        all.filter {
            filter.matches(it.video) && (folder == null || it.folder == folder)
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(200.dp),
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header spans the full row so it sits above the adaptive columns, which are at least
        // 200 dp wide each.
        item(span = { GridItemSpan(maxLineSpan) }) {
            GalleryStageHeader(folders, shown, phoneName, onBack, retry, filterState, showFiltersState, folderState)
                .invoke(this)
        }
        // Item ids are the keys, so focus and state follow the same item when the filter changes.
        items(shown, key = { it.id }) { item ->
            GCard(client, item, thumbs, GalleryOpenAction(item, shown, videoOpenState, photoOpenState))
        }
    }
}

@Composable
internal fun GCard(
    client: RemoteClient,
    item: GalleryItem,
    cache: HashMap<String, ImageBitmap?>,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    // Starting from the cached value lets a card that scrolls back into view show its thumbnail at
    // once. The load only runs on a cache miss.
    val thumb by produceState(cache[item.id], item.id) {
        // Checking containsKey rather than null keeps a failed load, which is cached as null, from
        // being retried for every recomposition of the card.
        if (!cache.containsKey(item.id)) {
            val b = withContext(Dispatchers.IO) { loadThumb(client, item) }
            cache[item.id] = b
        }
        value = cache[item.id]
    }
    // A focused card gets a 3 dp accent border; otherwise the border width is 0, so it takes no
    // space.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = if (focused) 3.dp else 0.dp,
                color = if (focused) accent else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        // The 4:3 dark box keeps cards the same size whether or not a thumbnail has arrived.
        Box(
            Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                .background(Color(0xFF0B0C0E))
        ) {
            thumb?.let {
                Image(
                    it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                )
            }
            // The duration badge is drawn only for videos, in the bottom-right corner over the
            // thumbnail.
            if (item.video) Text(
                "▶ " + LibraryLogic.formatDuration(item.dur),
                color = Color.White, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                    .background(Color(0xB0000000), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp)
            )
        }
        Text(
            item.name,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/** Decode a full photo from its raw bytes, downsampled only if needed and
 *  rotated to match the EXIF orientation (so portrait shots aren't sideways). */
internal fun decodePhoto(bytes: ByteArray, maxW: Int = 1920, maxH: Int = 1920): Bitmap? {
    return runCatching {
        // The first pass reads only the dimensions and allocates no pixels, so the sample size can
        // be chosen before the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // The sample doubles while the halved size is still at least the limit. For example,
        // 4000x3000 with a 1920 limit gives 2000 at sample 2, then 1000 at sample 4 stops the
        // loop, so the decode uses 2 and yields 2000x1500.
        while (bounds.outWidth / (sample * 2) >= maxW ||
            bounds.outHeight / (sample * 2) >= maxH) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // An undecodable image returns null from inside runCatching rather than throwing.
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            ?: return@runCatching null
        // Honor EXIF orientation.
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
        val degrees = when (exif?.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Mirrored and other orientation values are not rotated; only the 90, 180 and 270 tags
        // are.
        if (degrees == 0f) raw else {
            val m = Matrix().apply { postRotate(degrees) }
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        }
    }.getOrNull()
}

@Composable
private fun PhotoViewer(
    client: RemoteClient, items: List<GalleryItem>, startIndex: Int, onClose: () -> Unit
) {
    // The start index is clamped to the list. For an empty list it becomes 0, cur is null, and the
    // screen just shows the loading text with no caption.
    var index by remember { mutableStateOf(startIndex.coerceIn(0, maxOf(0, items.size - 1))) }
    var running by remember { mutableStateOf(false) }
    var uiVisible by remember { mutableStateOf(true) }
    val focus = remember { FocusRequester() }
    val cur = items.getOrNull(index)
    var loadError by remember { mutableStateOf<String?>(null) }
    var retryTick by remember { mutableStateOf(0) }
    val retryFocus = remember { FocusRequester() }
    // Keyed on the photo id and retryTick, so changing photo or pressing retry reloads. Clearing
    // the value and the error first stops the previous photo or error from lingering during the
    // load.
    val bitmap by produceState<ImageBitmap?>(null, cur?.id, retryTick) {
        value = null
        loadError = null
        if (cur == null) return@produceState
        val loaded = withContext(Dispatchers.IO) { loadPhotoBitmap(client, cur) }
        value = loaded
        if (loaded == null) loadError = "Не удалось загрузить фото. " +
            "Проверь связь с телефоном и доступ к файлу."
    }
    // The viewer takes focus at first; when a load fails, focus moves to the retry button so the
    // remote's center key acts on it, and once the error (and the button) goes, it returns to the
    // viewer. A failing focus request is swallowed.
    LaunchedEffect(loadError) {
        runCatching { if (loadError != null) retryFocus.requestFocus() else focus.requestFocus() }
    }

    // Slideshow — 5 s на фото. Автоматически остановится на последнем фото.
    LaunchedEffect(running, index) {
        if (!running) return@LaunchedEffect
        delay(5_000)
        if (index < items.size - 1) index++ else running = false
    }
    // Auto-hide UI 3 s after last interaction.
    LaunchedEffect(index, uiVisible) {
        // A change of index restarts the 3 s countdown before the caption hides.
        if (uiVisible) {
            delay(3_000)
            uiVisible = false
        }
    }
    BackHandler { onClose() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled. Arrows stop at the ends but still consume the key and
                // show the caption. Unlisted keys show the caption and return false, so Back and
                // other keys still reach their handlers.
                when (e.key) {
                    Key.DirectionRight, Key.MediaNext -> {
                        if (index < items.size - 1) index++
                        uiVisible = true; true
                    }
                    Key.DirectionLeft, Key.MediaPrevious -> {
                        if (index > 0) index--
                        uiVisible = true; true
                    }
                    // Center, Enter and PlayPause toggle the slideshow, the same as a click.
                    Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                        running = !running; uiVisible = true; true
                    }
                    else -> { uiVisible = true; false }
                }
            }
            .clickable { running = !running; uiVisible = true }
    ) {
        val bmp = bitmap
        // The image takes priority, then the error panel, then the loading text.
        if (bmp != null) {
            Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else if (loadError != null) {
            // Load error with a retry button, which takes focus.
            Column(
                modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.8f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    loadError!!, color = Color.White,
                    textAlign = TextAlign.Center
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TvButton(
                        "Повторить", focusRequester = retryFocus,
                        onClick = { retryTick++ }
                    )
                    TvButton("Закрыть", onClick = onClose)
                }
            }
        } else {
            Text(
                "Загружаю…", modifier = Modifier.align(Alignment.Center),
                color = Color.White
            )
        }
        if (uiVisible && cur != null) {
            // The caption shows a 1-based position, such as "3 / 10", the file name and a
            // slideshow marker while running.
            Text(
                "${index + 1} / ${items.size}   ${cur.name}" +
                    if (running) "   ▶ слайд-шоу" else "",
                color = Color.White, fontSize = 16.sp,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color(0x99000000)).padding(16.dp)
            )
        }
    }
}
