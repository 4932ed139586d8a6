package app.belnevex.vault.download

import kotlin.jvm.internal.Ref

/** Fetch the i-th 2 MiB range after the start offset, clamped to the total length,
 * via [DownloadCenter.fetchBytes]. */
internal suspend fun httpChunk(
    dc: DownloadCenter, s: DownloadCenter.Saved, startAt: Ref.LongRef, total: Ref.LongRef, id: HttpResumeIdentity, i: Int
): ByteArray {
    // The Long constant keeps i times the chunk size from overflowing Int. For example, i=1 from 0
    // requests bytes 2,097,152 to 4,194,303, ending earlier if total is smaller.
    val b = startAt.element + i * DownloadCenter.PART_SIZE
    return dc.fetchBytes(s.url, s.ctx, b..minOf(total.element, b + DownloadCenter.PART_SIZE) - 1, total.element, id)
}
