/*
 * Fetches a video's thumbnail bytes and decodes them into a downsampled Compose image, or null
 * when none arrive or decoding fails.
 */
package app.belnevex.vault.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.belnevex.vault.library.MediaFiles
import app.belnevex.vault.remote.RemoteClient

internal suspend fun loadThumbnail(client: RemoteClient, video: RVideo): ImageBitmap? {
    // Limits how many thumbnails are fetched at the same time.
    thumbnailRequests.acquire()
    try {
        val bytes = client.thumb(video.id) ?: return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This pass reads only the dimensions into bounds, so the sample size is picked before
            // decoding pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val options = BitmapFactory.Options().apply {
                inSampleSize = MediaFiles.sampleSize(bounds.outWidth, bounds.outHeight, 512)
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
        }.getOrNull()
    } finally {
        // Sits in finally, so the slot is freed after early returns and errors too.
        thumbnailRequests.release()
    }
}
