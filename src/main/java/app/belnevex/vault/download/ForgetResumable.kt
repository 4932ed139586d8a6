/*
 * Passes one saved entry to the download center's forget method.
 */
package app.belnevex.vault.download

private suspend fun forgetResumable(
    center: DownloadCenter,
    saved: DownloadCenter.Saved,
) {
    center.forget(saved)
}
