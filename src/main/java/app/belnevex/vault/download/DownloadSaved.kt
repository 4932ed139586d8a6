/*
 * Routes a saved download to the HLS or plain HTTP downloader by its hls flag.
 */
package app.belnevex.vault.download

internal suspend fun downloadSaved(
    saved: DownloadCenter.Saved,
    center: DownloadCenter,
    id: Long,
) {
    if (saved.hls) center.hlsDownload(id, saved) else center.httpDownload(id, saved)
}
