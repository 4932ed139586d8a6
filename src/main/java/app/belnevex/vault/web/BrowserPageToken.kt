/*
 * Pairs a view with its URL; isCurrent checks the same view instance still shows that URL.
 */
package app.belnevex.vault.web

internal class BrowserPageToken<T : Any>(
    val view: T,
    private val url: String?,
) {
    fun isCurrent(current: T?, currentUrl: String?): Boolean =
        view === current && url == currentUrl

    fun isCurrent(current: T?, urlOf: (T) -> String?): Boolean =
        view === current && url == urlOf(view)
}
