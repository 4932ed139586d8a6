/*
 * Wraps a stream and reports the running byte total to onBytes after each read that returns data.
 */
package app.belnevex.vault.library

import java.io.FilterInputStream
import java.io.InputStream

internal class CountingInput(input: InputStream, private val onBytes: (Long) -> Unit) : FilterInputStream(input) {
    private var total = 0L
    override fun read(): Int { val r = super.read(); if (r >= 0) { total++; onBytes(total) }; return r }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val r = super.read(b, off, len)
        // End of stream and zero-byte reads skip the callback.
        if (r > 0) { total += r; onBytes(total) }
        return r
    }
}
