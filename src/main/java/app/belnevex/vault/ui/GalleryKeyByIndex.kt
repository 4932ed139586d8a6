package app.belnevex.vault.ui

/**
 * Adapter from a tile key function to the `key = { index -> ... }` shape LazyGrid
 * requires, indexing into the list.
 */
internal class GalleryKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<GalleryItem?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; null entries reach key unchanged.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
