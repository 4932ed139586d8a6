/*
 * Builds a tab snapshot that keeps only tabs with a real URL and remaps the active index into the
 * filtered list.
 */
package app.belnevex.vault.web

internal data class BrowserTabSnapshot<T>(val tabs: List<T>, val current: Int)

internal fun <T> browserTabSnapshot(
    tabs: List<T>,
    active: Int,
    urlOf: (T) -> String?,
): BrowserTabSnapshot<T>? {
    if (tabs.isEmpty()) return null
    var current = 0
    val saved = buildList {
        tabs.forEachIndexed { index, tab ->
            val url = urlOf(tab)
            if (url != null && url != "about:blank") {
                // If the active tab is dropped, current stays 0, so tabs [blank, a] with active 0
                // give [a] at 0.
                if (index == active) current = size
                add(tab)
            }
        }
    }
    return BrowserTabSnapshot(saved, if (saved.isEmpty()) 0 else current.coerceIn(saved.indices))
}
