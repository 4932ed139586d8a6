package app.belnevex.vault.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Preview bitmap cache. [LinkedHashMap] with access-order (`true`) gives LRU eviction:
 * once more than [MaxCachedPreviews] entries are held, the least recently used one is dropped.
 */
internal class GalleryImageCache :
    LinkedHashMap<String, ImageBitmap?>(32, 0.75f, true) {
    /**
     * Called after each insertion; evicting once size passes MaxCachedPreviews keeps at most 24
     * previews held.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>?): Boolean =
        size > MaxCachedPreviews
}

/** Maximum number of previews kept in [GalleryImageCache]. */
internal const val MaxCachedPreviews = 24
