/*
 * Plain result holder for an AVI probe's duration, frame size and video flag.
 */
package app.belnevex.vault.library

data class AviInfo(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val hasVideo: Boolean,
)
