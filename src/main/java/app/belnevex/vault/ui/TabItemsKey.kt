/*
 * Maps an index to a grid key by applying key to tabItems[i]; an out-of-range index throws.
 */
package app.belnevex.vault.ui

internal class TabItemsKey(
    private val key: kotlin.jvm.functions.Function1<String, Any>,
    private val tabItems: List<String>,
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key.invoke(tabItems[i])
    }
}
