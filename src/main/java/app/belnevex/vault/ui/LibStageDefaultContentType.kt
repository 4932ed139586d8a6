/*
 * Returns null as the content type for every item it gets.
 */
package app.belnevex.vault.ui

internal class LibStageDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
