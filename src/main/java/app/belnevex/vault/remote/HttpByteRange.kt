/*
 * Turns a Range header into an inclusive start/end pair for a resource of known size, and flags
 * whether the response is partial. A null result means the size is negative, the header does not
 * match the single-range form, or the range falls outside the resource.
 */
package app.belnevex.vault.remote

internal data class HttpByteRange(val start: Long, val end: Long, val partial: Boolean) {
    /**
     * Both bounds are inclusive, so start 0 and end 99 give 100. The coercion covers end below
     * start: size 0 with no header gives end -1 and length 0.
     */
    val length: Long get() = (end - start + 1).coerceAtLeast(0)

    companion object {
        // Ровно один byte-range, без multipart/range-set.
        fun parse(header: String?, size: Long): HttpByteRange? {
            if (size < 0) return null
            if (header == null) return HttpByteRange(0, size - 1, false)
            if (size == 0L) return null
            val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(header.trim()) ?: return null
            val rawStart = match.groupValues[1]
            val rawEnd = match.groupValues[2]
            if (rawStart.isEmpty()) {
                val suffix = rawEnd.toLongOrNull()?.takeIf { it > 0 } ?: return null
                // Handles a suffix range. "bytes=-500" on size 1000 gives 500..999, and a suffix
                // larger than the size clamps start to 0.
                return HttpByteRange((size - suffix).coerceAtLeast(0), size - 1, true)
            }
            val start = rawStart.toLongOrNull() ?: return null
            val end = if (rawEnd.isEmpty()) {
                size - 1
            } else {
                (rawEnd.toLongOrNull() ?: return null).coerceAtMost(size - 1)
            }
            if (start >= size || end < start) return null
            return HttpByteRange(start, end, true)
        }
    }
}
