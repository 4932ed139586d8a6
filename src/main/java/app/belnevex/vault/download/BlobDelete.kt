package app.belnevex.vault.download

import app.belnevex.vault.web.BrowserHolder

/** Deletes the given JS slot on the blob page, ignoring failures, then closes the page. */
suspend fun deleteBlobSlot(page: BrowserHolder.BlobPage, slot: String) {
    // A failed delete is swallowed so the page still gets closed.
    try {
        page.eval("delete $slot;'ok'")
    } catch (_: Throwable) {
    }
    page.close()
}
