package app.belnevex.vault.ui

/**
 * Adapter from a tile content-type function to the `contentType = { index -> ... }`
 * shape LazyGrid requires, indexing into the list.
 */
internal class GalleryContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<GalleryItem?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; with GalleryNoContentType every index yields null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
