package app.belnevex.vault.download

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/** Writes one HLS segment to the sink (skipping already-written bytes of the first one),
 * records its end offset and updates the estimated total. */
internal suspend fun writeHlsSegment(
    index: Int, part: BufferedDownloadPart, first: Ref.BooleanRef, skip: Ref.LongRef,
    saved: DownloadCenter.Saved, sink: DownloadCenter.Sink, parts: List<String>, center: DownloadCenter, ticker: DownloadCenter.Ticker
) {
    // Only the first segment of this run skips bytes already on disk. The flag and skip are then
    // reset, so later segments are written in full.
    val start = if (first.element) skip.element else 0L
    first.element = false; skip.element = 0
    val context = coroutineContext
    part.copyTo(start, { context.ensureActive() }) { b, off, n -> sink.write(b, off, n) }
    synchronized(saved) { saved.segEnds.add(sink.size) }
    // Example: 30 MB written after segment index 2 of 10 parts gives an estimate of 100 MB.
    val est = sink.size * parts.size / (index + 1).toLong()
    // Every 20th segment checks free space against the estimated remaining bytes.
    if (index % 20 == 0) center.checkSpace(est - sink.size)
    saved.total = est; ticker.tick(est)
}
