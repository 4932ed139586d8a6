/*
 * Turns a per-item key function into an index lookup over items.
 */
package app.belnevex.vault.ui

internal class LibStageKeyByIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
