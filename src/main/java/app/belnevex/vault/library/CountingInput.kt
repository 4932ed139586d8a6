package app.belnevex.vault.library

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Calls onBytes with the running total after each read that returns data.
 */
internal class CountingInput(ins: InputStream, private val onBytes: (Long) -> Unit) : FilterInputStream(ins) {
    private var n = 0L
    override fun read(): Int { val r = super.read(); if (r >= 0) { n++; onBytes(n) }; return r }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val r = super.read(b, off, len)
        // End of stream (-1) and empty reads leave the count unchanged.
        if (r > 0) { n += r; onBytes(n) }
        return r
    }
}
