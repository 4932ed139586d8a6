package app.belnevex.vault.download

private suspend fun resumableForgetBlock(
    center: DownloadCenter,
    saved: DownloadCenter.Saved,
) {
    // Only delegates to center.forget.
    center.forget(saved)
}
