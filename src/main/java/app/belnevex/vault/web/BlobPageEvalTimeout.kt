/*
 * Checks that the blob page is still open, is still a tab of the holder and is still on its
 * original origin, then evaluates the script under a time limit.
 */
package app.belnevex.vault.web

import java.io.IOException

import kotlinx.coroutines.withTimeoutOrNull

internal class BlobPageEvalTimeout(private val page: BrowserHolder.BlobPage, private val holder: BrowserHolder, private val js: String) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope): String {
        if (page.closed || holder.tabOf(page.page) == null ||
            !UrlRules.sameOrigin(page.pageUrl, page.page.url)) {
            throw IOException("Страница загрузки закрыта или изменилась")
        }
        // A null from withTimeoutOrNull means no answer came within 10000 ms, and this is raised
        // as an IOException.
        return withTimeoutOrNull(10000L) {
            BlobPageEvalScript(page, js).run(this)
        } ?: throw IOException("Страница не ответила")
    }
}
