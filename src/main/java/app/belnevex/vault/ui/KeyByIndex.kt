/*
 * Adapts an item-based key function to index-based lookup through items[index].
 */
package app.belnevex.vault.ui

/** Ключ элемента списка по его индексу. */
internal class KeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
