/*
 * Maps an index to the key function's result for that item of items.
 */
package app.belnevex.vault.ui

@Suppress("UNCHECKED_CAST")
class PlanKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
