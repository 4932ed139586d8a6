/*
 * Adapts an item-based content-type function to index lookup through items[index].
 */
package app.belnevex.vault.ui

internal class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
