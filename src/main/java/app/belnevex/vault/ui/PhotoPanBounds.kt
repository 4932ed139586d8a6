/*
 * Computes how far a zoomed photo that starts fitted inside the view may be panned on each axis.
 * fit derives the limits from the view size, image size and zoom, and clampX and clampY then keep
 * pan offsets within that symmetric range.
 */
package app.belnevex.vault.ui

/** Границы сдвига фото, открытого через ContentScale.Fit. */
internal data class PhotoPanBounds(val horizontal: Float, val vertical: Float) {
    fun clampX(value: Float) = value.coerceIn(-horizontal, horizontal)
    fun clampY(value: Float) = value.coerceIn(-vertical, vertical)

    companion object {
        private val Centered = PhotoPanBounds(0f, 0f)

        /** Выступ масштабированного фото по каждой оси считается отдельно: нельзя оставить экран пустым. */
        fun fit(
            viewWidth: Int,
            viewHeight: Int,
            imageWidth: Int,
            imageHeight: Int,
            scale: Float,
        ): PhotoPanBounds {
            // Non-positive sizes, a non-finite zoom, or a zoom at or below 1 all give zero bounds,
            // so the photo stays centered.
            if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0 ||
                !scale.isFinite() || scale <= 1f
            ) return Centered
            // Example: a 1000×500 image in a 500×1000 view gives fitScale 0.5. At zoom 2 the image
            // is 1000×500 on screen, so horizontal is 250 and vertical is clamped to 0.
            val fitScale = minOf(viewWidth / imageWidth.toFloat(), viewHeight / imageHeight.toFloat())
            return PhotoPanBounds(
                horizontal = ((imageWidth * fitScale * scale - viewWidth) / 2f).coerceAtLeast(0f),
                vertical = ((imageHeight * fitScale * scale - viewHeight) / 2f).coerceAtLeast(0f),
            )
        }
    }
}
