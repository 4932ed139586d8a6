package app.belnevex.vault.download

import kotlin.jvm.internal.Ref

/** Write a fetched HTTP chunk into the sink and tick progress against the total. */
internal suspend fun writeHttpChunk(sink: DownloadCenter.Sink, ticker: DownloadCenter.Ticker, total: Ref.LongRef, chunk: ByteArray) {
    // Progress is ticked with the total length, not this chunk's size.
    sink.write(chunk, 0, chunk.size); ticker.tick(total.element)
}
