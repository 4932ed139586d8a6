package app.belnevex.vault.ui

/**
 * Turns a list index into the key of that item.
 */
internal class LibStageKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items.get(p1))
    }
}
