package app.belnevex.vault.download

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/** Writes one HLS segment to the sink (skipping already-written bytes of the first one),
 * records its end offset and updates the estimated total. */
internal suspend fun hlsSegment(
    idx: Int, part: BufferedDownloadPart, first: Ref.BooleanRef, skip: Ref.LongRef,
    s: DownloadCenter.Saved, sk: DownloadCenter.Sink, parts: List<String>, dc: DownloadCenter, tk: DownloadCenter.Ticker
) {
    // Only the first segment of this run skips bytes already on disk. The flag and skip are then
    // reset, so later segments are written in full.
    val start = if (first.element) skip.element else 0L
    first.element = false; skip.element = 0
    val context = coroutineContext
    part.copyTo(start, { context.ensureActive() }) { b, off, n -> sk.write(b, off, n) }
    synchronized(s) { s.segEnds.add(sk.size) }
    // Example: 30 MB written after segment index 2 of 10 parts gives an estimate of 100 MB.
    val est = sk.size * parts.size / (idx + 1).toLong()
    // Every 20th segment checks free space against the estimated remaining bytes.
    if (idx % 20 == 0) dc.checkSpace(est - sk.size)
    s.total = est; tk.tick(est)
}
