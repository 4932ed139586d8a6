/*
 * A content-type function that ignores its argument and always returns null.
 */
package app.belnevex.vault.ui

internal object LibraryNullContentType : (Any?) -> Any? {
    override fun invoke(c: Any?): Any? = null
}
