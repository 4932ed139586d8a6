/*
 * Buffers output in 64 KiB chunks and sets a flag on the first byte written, even while that byte
 * is still buffered.
 */
package app.belnevex.vault.remote

import java.io.BufferedOutputStream
import java.io.OutputStream

// Remembers whether any response bytes have been written yet.
private class ResponseTrackingStream(stream: OutputStream) : BufferedOutputStream(stream, 64 * 1024) {
    var responseStarted = false
    override fun write(oneByte: Int) { responseStarted = true; super.write(oneByte) }
    override fun write(buff: ByteArray, off: Int, len: Int) {
        // A zero-length write leaves the flag unchanged.
        if (len > 0) responseStarted = true
        super.write(buff, off, len)
    }
}
