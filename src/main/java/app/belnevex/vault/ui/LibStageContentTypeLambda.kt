package app.belnevex.vault.ui

/**
 * Turns a list index into the content type of that item.
 */
internal class LibStageContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items.get(p1))
    }
}
