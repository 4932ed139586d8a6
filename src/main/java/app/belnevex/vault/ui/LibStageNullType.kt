/*
 * A function that ignores its argument and always returns null.
 */
package app.belnevex.vault.ui

object LibStageNullType : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
