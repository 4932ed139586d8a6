/*
 * Adapts GalleryStreamReader.read into a three-argument function that forwards its arguments
 * unchanged and returns the Int result.
 */
package app.belnevex.vault.remote

private class GalleryStreamReadFunction(private val receiver: GalleryStreamReader) : Function3<Long, ByteArray, Int, Int> {
    override fun invoke(p1: Long, p2: ByteArray, p3: Int): Int =
        receiver.read(p1, p2, p3)
}
