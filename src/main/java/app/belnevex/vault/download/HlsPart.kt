package app.belnevex.vault.download

/**
 * idx must be a valid index into parts, or this throws.
 */
internal suspend fun fetchHlsPartAt(center: DownloadCenter, parts: List<String>, s: DownloadCenter.Saved, idx: Int) =
    center.fetchHlsPart(parts[idx], s.ctx)
