/*
 * Turns a content-type function on items into a lookup by index into items.
 */
package app.belnevex.vault.ui

class LibStageTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
