/*
 * Turns a function on items into a lookup by index into items.
 */
package app.belnevex.vault.ui

class LibStageKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
