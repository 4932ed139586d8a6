package app.belnevex.vault.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Кэш миниатюр в памяти. LRU-обрезка: при превышении 24 записей
 * выкидывается самый давно не читанный (access-order режим).
 */
internal class LibStageThumbCache :
    LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    /**
     * Checked after each insert. Capacity 64 is only the starting size; this check keeps at most
     * 24 entries.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean =
        size > 24
}
