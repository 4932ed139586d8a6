/*
 * Labels a resolution by the tier of its shorter side, so portrait 1080×1920 is "Full HD" like
 * 1920×1080.
 */
package app.belnevex.vault.player

object VideoQuality {
    fun label(width: Int, height: Int): String {
        if (width <= 0 || height <= 0) return "Определяю качество…"
        val shortSide = minOf(width, height)
        val tier = when {
            shortSide >= 4320 -> "8K"
            shortSide >= 2160 -> "4K"
            shortSide >= 1440 -> "QHD"
            shortSide >= 1080 -> "Full HD"
            shortSide >= 720 -> "HD"
            else -> "SD"
        }
        return "$tier · ${width}×${height}"
    }
}
