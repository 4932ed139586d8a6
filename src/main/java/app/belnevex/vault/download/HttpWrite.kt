package app.belnevex.vault.download

import kotlin.jvm.internal.Ref

/** Write a fetched HTTP chunk into the sink and tick progress against the total. */
internal suspend fun httpWrite(sk: DownloadCenter.Sink, tk: DownloadCenter.Ticker, total: Ref.LongRef, c: ByteArray) {
    // Progress is ticked with the total length, not this chunk's size.
    sk.write(c, 0, c.size); tk.tick(total.element)
}
