/*
 * Shows a full-screen black photo viewer with a title bar, a horizontal pager holding one page per
 * PhotoItem, and a bottom row with previous and next buttons around a position counter. Each page
 * loads its bitmap through the supplied load function on the IO dispatcher and shows a loading or
 * failure text until a bitmap is available. All pages share one scale and one offset, both keyed
 * on the current id, so they reset when the shown photo changes, and only the current page applies
 * them. Every offset passes through boundedOffset, which clamps it against the viewport, the
 * bitmap and the scale.
 */
package app.belnevex.vault.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One photo of the viewer: the id [PhotoScreen]'s load fetches and the title shown above it. */
data class PhotoItem(val id: String, val title: String)

/** Фото с масштабированием щипком, одним пальцем и листанием между фото одним свайпом. */
@Composable
fun PhotoScreen(
    items: List<PhotoItem>,
    startId: String,
    load: suspend (String) -> android.graphics.Bitmap?,
    onClose: () -> Unit,
) {
    /**
     * When startId is not found, indexOfFirst returns -1 and coerceAtLeast(0) opens the first page
     * instead; an empty list gives page 0 with a page count of 0.
     */
    val startIndex = items.indexOfFirst { it.id == startId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { items.size })
    val scope = rememberCoroutineScope()
    /**
     * currentId is null for an empty list. Because scale and offset are remembered by this key,
     * they go back to 1 and zero on every page change: swiping from page 2 to page 3 drops any
     * zoom.
     */
    val currentId = items.getOrNull(pagerState.currentPage)?.id
    val scale = remember(currentId) { mutableStateOf(1f) }
    val offset = remember(currentId) { mutableStateOf(Offset.Zero) }
    /**
     * Holds the pager's measured size from onSizeChanged. The state object itself is passed to
     * boundedOffset, which reads the latest size on each call.
     */
    val viewport = remember { mutableStateOf(IntSize.Zero) }

    BackHandler(onBack = onClose)
    /**
     * The transform keeps scale at 1 or above, so any value other than 1 means zoomed in.
     */
    val zoomed = scale.value != 1f
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NavigationBackButton(onBack = onClose, tint = Color.White)
            Text(
                items.getOrNull(pagerState.currentPage)?.title ?: "Фото",
                color = Color.White,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
        }
        // The pager takes the remaining height. Swiping is turned off while zoomed, so a
        // one-finger drag pans the photo instead of changing the page.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .onSizeChanged { viewport.value = it },
            userScrollEnabled = !zoomed,
            key = { page -> items[page].id },
        ) { page ->
            val item = items[page]
            // Neighbouring pages composed by the pager are drawn unscaled and centred; only the
            // current page uses the shared scale and offset.
            val isCurrent = page == pagerState.currentPage
            val bitmap = remember(item.id) { mutableStateOf<android.graphics.Bitmap?>(null) }
            val loading = remember(item.id) { mutableStateOf(true) }
            // Keyed on the id, load runs once per photo while its page stays composed. A thrown
            // exception and a null result both leave bitmap null, and loading becomes false in
            // either case.
            LaunchedEffect(item.id) {
                // Ошибка загрузки превращается в null и показывается текстом.
                bitmap.value = withContext(Dispatchers.IO) {
                    runCatching { load(item.id) }.getOrNull()
                }
                loading.value = false
            }
            // zoomChange multiplies the scale, which is clamped to 1..5: a pinch of 1.5 at scale 4
            // gives 6, which is stored as 5. The pan is added to the old offset and clamped at the
            // new scale, so zooming out pulls the photo back inside its bounds. Rotation is
            // ignored.
            val transformState = rememberTransformableState { zoomChange, panChange, _ ->
                scale.value = (scale.value * zoomChange).coerceIn(1f, 5f)
                offset.value = boundedOffset(bitmap.value, viewport, offset.value + panChange, scale.value)
            }
            // Подгоняем смещение текущей страницы под новый размер области или картинки.
            LaunchedEffect(isCurrent, viewport.value, bitmap.value) {
                // Only the current page writes back, because every page shares the same offset
                // state.
                if (isCurrent) {
                    offset.value = boundedOffset(bitmap.value, viewport, offset.value, scale.value)
                }
            }
            // The offset is clamped again at draw time, so a stored offset that is out of bounds
            // does not show before the effect above corrects it.
            val visibleOffset = if (isCurrent) {
                boundedOffset(bitmap.value, viewport, offset.value, scale.value)
            } else {
                Offset.Zero
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .transformable(
                        state = transformState,
                        canPan = { scale.value > 1f },
                        // Жесты принимает только текущая страница.
                        enabled = isCurrent,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val bmp = bitmap.value
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize().graphicsLayer {
                            // graphicsLayer scales around the layer centre, then shifts the image
                            // by the clamped offset.
                            scaleX = if (isCurrent) scale.value else 1f
                            scaleY = if (isCurrent) scale.value else 1f
                            translationX = visibleOffset.x
                            translationY = visibleOffset.y
                        },
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(
                        if (loading.value) "Загружаю…" else "Не удалось открыть фото",
                        color = Color.White,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The enabled flags disable ← on the first page and → on the last. moveTo also ignores
            // any index outside the list.
            TextButton(
                onClick = { moveTo(items, scope, pagerState, pagerState.currentPage - 1) },
                enabled = pagerState.currentPage > 0,
            ) {
                Text("←")
            }
            // Shows "0 / 0" for an empty list; otherwise the counter is 1-based, so index 2 of 5
            // items reads "3 / 5".
            Text(
                "${if (items.isEmpty()) 0 else pagerState.currentPage + 1} / ${items.size}",
                color = Color.White,
            )
            TextButton(
                onClick = { moveTo(items, scope, pagerState, pagerState.currentPage + 1) },
                enabled = pagerState.currentPage < items.lastIndex,
            ) {
                Text("→")
            }
        }
    }
}

/**
 * Builds the pan limits from the viewport size, the bitmap size and the scale, then clamps each
 * axis on its own. Before a bitmap exists, its size is passed as 0 by 0.
 */
private fun boundedOffset(
    bitmap: android.graphics.Bitmap?,
    viewport: MutableState<IntSize>,
    offset: Offset,
    scale: Float,
): Offset {
    val bounds = PhotoPanBounds.fit(
        viewport.value.width,
        viewport.value.height,
        bitmap?.width ?: 0,
        bitmap?.height ?: 0,
        scale,
    )
    return Offset(bounds.clampX(offset.x), bounds.clampY(offset.y))
}

/**
 * Jumps to the page without animation. scrollToPage suspends, so it runs in the composition's
 * coroutine scope.
 */
private fun moveTo(items: List<PhotoItem>, scope: kotlinx.coroutines.CoroutineScope, pagerState: androidx.compose.foundation.pager.PagerState, page: Int) {
    if (page !in items.indices) return
    scope.launch {
        pagerState.scrollToPage(page)
    }
}
