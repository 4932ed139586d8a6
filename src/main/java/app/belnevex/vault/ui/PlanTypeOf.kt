/*
 * Maps an index to the contentType result for that item, and an index outside items throws.
 */
package app.belnevex.vault.ui

@Suppress("UNCHECKED_CAST")
class PlanTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
