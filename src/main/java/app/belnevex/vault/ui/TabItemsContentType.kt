/*
 * Turns a content-type lambda over tab strings into one over indexes by first looking up
 * tabItems[i].
 */
package app.belnevex.vault.ui

internal class TabItemsContentType(
    private val contentType: kotlin.jvm.functions.Function1<String, Any?>,
    private val tabItems: List<String>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType.invoke(tabItems[i])
}
