package app.belnevex.vault.download

/** Metadata for one file download. */
class DownloadRequest(
    val url: String,
    val userAgent: String?,
    val contentDisposition: String?,
    val mimeType: String?,
    val contentLength: Long,
    val referer: String?,
    val cookies: String?,
)
