/*
 * A function that ignores its argument and returns null for every item.
 */
package app.belnevex.vault.ui

private object TabItemsNoKey : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
