package app.belnevex.vault.download

/**
 * index must be a valid index into parts, or this throws.
 */
internal suspend fun fetchHlsPartAt(center: DownloadCenter, parts: List<String>, saved: DownloadCenter.Saved, index: Int) =
    center.fetchHlsPart(parts[index], saved.ctx)
