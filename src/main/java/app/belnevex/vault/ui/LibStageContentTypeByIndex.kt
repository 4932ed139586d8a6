/*
 * Turns a per-item content type function into an index lookup over items.
 */
package app.belnevex.vault.ui

internal class LibStageContentTypeByIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
