/*
 * Reads the head of an AVI file and extracts duration and frame size into an AviInfo, or null when
 * it cannot. parse checks the RIFF/AVI signature, then walk descends through the hdrl and strl
 * lists, filling one shared State from the avih, strh and strf chunks until the movi list starts.
 * parse then prefers the video stream's values over the main header's and converts frame counts to
 * milliseconds.
 */
package app.belnevex.vault.library

import java.math.BigInteger

object AviProbe {

    /** Size of the file head to hand to [parse]. Parsing stops at the movi
     * list, so only the header chunks before it are inspected. */
    const val HEAD_BYTES = 256 * 1024

    /**
     * length lets a partly filled buffer be passed; n is clamped to the array size.
     */
    fun parse(head: ByteArray, length: Int = head.size): AviInfo? {
        val n = minOf(length, head.size)
        if (n < 12 || !tag(head, 0, "RIFF") || !tag(head, 8, "AVI ")) return null
        val st = State()
        walk(head, 12, n, 0, st)
        // A file with no vids stream header and no positive avih width is rejected.
        if (!st.hasVideo && st.avihWidth <= 0) return null
        val w = if (st.vidWidth > 0) st.vidWidth else st.avihWidth
        val h = if (st.vidHeight > 0) st.vidHeight else st.avihHeight
        var durMs = 0L
        // Example: scale 1, rate 25, length 250 gives 250*1*1000/25 = 10000 ms.
        if (st.vidRate > 0 && st.vidLength > 0 && st.vidScale > 0)
            durMs = scaledDuration(st.vidLength, st.vidScale, 1000, st.vidRate)         // frames*scale*1000/rate
        // Fallback example: 40000 μs per frame over 250 frames gives 250*40000/1000 = 10000 ms.
        if (durMs <= 0 && st.usPerFrame > 0 && st.totalFrames > 0)
            durMs = scaledDuration(st.totalFrames, st.usPerFrame, 1, 1000)              // μs/frame -> ms
        if (durMs <= 0) return null                                          // no usable duration
        return AviInfo(durationMs = durMs, width = w, height = h, hasVideo = true)
    }

    private fun scaledDuration(units: Long, scale: Long, msMultiplier: Long, divisor: Long): Long {
        val value = BigInteger.valueOf(units)
            .multiply(BigInteger.valueOf(scale))
            .multiply(BigInteger.valueOf(msMultiplier))
            .divide(BigInteger.valueOf(divisor))
        // Results that do not fit in a signed Long become 0, which parse treats as unusable.
        return if (value.bitLength() <= 63) value.toLong() else 0L
    }

    private class State {
        var usPerFrame = 0L; var totalFrames = 0L
        var avihWidth = 0; var avihHeight = 0
        var vidRate = 0L; var vidScale = 0L; var vidLength = 0L   // from the first strh whose stream type is vids
        var vidWidth = 0; var vidHeight = 0
        var strhIsVideo = false; var hasVideo = false
    }

    /**
     * Steps through sibling chunks in [from, to), recursing into lists, and returns early at movi.
     */
    private fun walk(b: ByteArray, from: Int, to: Int, depth: Int, st: State) {
        // Caps recursion depth for nested lists.
        if (depth > 4) return
        var p = from
        while (p + 8 <= to) {
            val size = u32(b, p + 4)
            val payload = p + 8
            // Clamped to `to` so a size running past a truncated head stays in bounds; Long math
            // avoids Int overflow.
            val end = minOf(payload.toLong() + size, to.toLong()).toInt()
            when {
                tag(b, p, "LIST") && payload + 4 <= to -> when (String(b, payload, 4, Charsets.ISO_8859_1)) {
                    "hdrl", "strl" -> walk(b, payload + 4, end, depth + 1, st)
                    "movi" -> return   // stream data follows; the headers are done
                }
                // Main header fields: microseconds per frame at 0, total frames at 16, width at
                // 32, height at 36.
                tag(b, p, "avih") && payload + 40 <= end -> {
                    st.usPerFrame = u32(b, payload)
                    st.totalFrames = u32(b, payload + 16)
                    st.avihWidth = u32(b, payload + 32).toInt()
                    st.avihHeight = u32(b, payload + 36).toInt()
                }
                tag(b, p, "strh") && payload + 36 <= end -> {
                    // Set for every strh, so the next strf is judged by the stream header just
                    // before it.
                    st.strhIsVideo = tag(b, payload, "vids")
                    if (st.strhIsVideo && !st.hasVideo) {
                        st.hasVideo = true
                        // Only the first video stream's scale (20), rate (24) and length (32) are
                        // kept.
                        st.vidScale = u32(b, payload + 20)
                        st.vidRate = u32(b, payload + 24)
                        st.vidLength = u32(b, payload + 32)
                    }
                }
                tag(b, p, "strf") && st.strhIsVideo && payload + 12 <= end -> {
                    val bw = u32(b, payload + 4).toInt()
                    val bh = u32(b, payload + 8).toInt()
                    // Width and height are bitmap header fields; height may be negative, so its
                    // magnitude is kept.
                    if (st.vidWidth == 0 && bw > 0) { st.vidWidth = bw; st.vidHeight = kotlin.math.abs(bh) }
                }
            }
            if (size < 0 || end <= p) break
            // Chunks are word-aligned, so an odd size such as 7 skips one padding byte.
            p = end + (if (size.toInt() and 1 == 1) 1 else 0)
        }
    }

    private fun tag(b: ByteArray, off: Int, t: String): Boolean {
        if (off + 4 > b.size) return false
        for (i in 0 until 4) if (b[off + i] != t[i].code.toByte()) return false
        return true
    }

    /**
     * Little-endian unsigned 32-bit read; out-of-range offsets yield 0.
     */
    private fun u32(b: ByteArray, off: Int): Long {
        if (off + 4 > b.size) return 0
        return ((b[off].toLong() and 0xFF)) or ((b[off + 1].toLong() and 0xFF) shl 8) or
            ((b[off + 2].toLong() and 0xFF) shl 16) or ((b[off + 3].toLong() and 0xFF) shl 24)
    }
}
