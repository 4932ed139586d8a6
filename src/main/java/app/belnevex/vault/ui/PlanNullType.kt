/*
 * A function that ignores its argument and always returns null.
 */
package app.belnevex.vault.ui

@Suppress("UNCHECKED_CAST")
object PlanNullType : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
