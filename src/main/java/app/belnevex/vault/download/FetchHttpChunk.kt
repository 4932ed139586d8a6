package app.belnevex.vault.download

import kotlin.jvm.internal.Ref

/** Fetch the index-th 2 MiB range after the start offset, clamped to the total length,
 * via [DownloadCenter.fetchBytes]. */
internal suspend fun fetchHttpChunk(
    center: DownloadCenter, saved: DownloadCenter.Saved, startAt: Ref.LongRef, total: Ref.LongRef, identity: HttpResumeIdentity, index: Int
): ByteArray {
    // The Long constant keeps index times the chunk size from overflowing Int. For example, index 1 from 0
    // requests bytes 2,097,152 to 4,194,303, ending earlier if total is smaller.
    val start = startAt.element + index * DownloadCenter.PART_SIZE
    return center.fetchBytes(saved.url, saved.ctx, start..minOf(total.element, start + DownloadCenter.PART_SIZE) - 1, total.element, identity)
}
