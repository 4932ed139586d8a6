package app.belnevex.vault.library

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.db.VideoEntity
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds files that are already encrypted in the vault to the library: probes them, stores a
 * thumbnail and registers the entry. Imports from the phone go through [import_].
 */
class ImportManager(val app: App) {

    class Meta(val durationMs: Long, val width: Int, val height: Int)

    private class Probe(val meta: Meta, val thumb: Bitmap?)

    /** The display name and size of a picked file; -1 when the provider gives no size. */
    fun nameAndSize(uri: Uri): Pair<String, Long> {
        var name: String? = null
        var size = -1L
        runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) name = c.getString(0)
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        return (name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "video") to size
    }

    /** Imports from the phone; dup answers true to skip the new copy of a video already in the library. */
    suspend fun import_(
        uris: List<Uri>,
        onPhase: (Float) -> Unit,
        cancelRequested: () -> Boolean,
        dup: suspend (existing: VideoEntity, name: String) -> Boolean,
        onContent: (done: Int, total: Int, name: String) -> Unit,
    ): ImportResult = withContext(Dispatchers.IO) {
        // importUris keeps the copy when its callback answers true, so the skip answer is inverted.
        importUris(uris, onContent, this@ImportManager, { existing, name -> !dup(existing, name) },
            cancelRequested, onPhase)
    }

    /**
     * Registers the vault file [id] as a library entry. A file that cannot be read as a photo or
     * a video is refused with an exception and stays unregistered; the caller removes it.
     */
    suspend fun register(
        id: String,
        name: String,
        plainSize: Long,
        sha: String,
        addedAt: Long = System.currentTimeMillis(),
        collectionId: Long? = null,
        duplicateOf: VideoEntity? = null,
        cancelCheck: () -> Boolean = { false },
    ) {
        val photo = MediaFiles.isPhoto(name)
        val probe = withContext(Dispatchers.IO) { if (photo) probePhoto(id) else probeVideo(id) }
            ?: throw IOException(if (photo) "файл не читается как фото" else "файл не читается как видео")
        val thumbId = probe.thumb?.let { bmp -> withContext(Dispatchers.IO) { storeThumb(bmp) } }
        try {
            if (cancelCheck()) throw IOException("__cancelled__")
            registerTransaction(collectionId, name, probe.meta, id, plainSize, addedAt, sha, thumbId, duplicateOf)
        } catch (e: Throwable) {
            thumbId?.let { runCatching { app.vault.delete(it) } }
            throw e
        }
    }

    /** Moves what belongs to the replaced entry (tags, moments, watch time, heat, metadata) to [newId]; runs inside the transaction. */
    internal suspend fun replaceOld(old: VideoEntity, newId: String) {
        val dao = app.dbHolder.get().dao()
        dao.moveTags(old.id, newId)
        dao.moveMoments(old.id, newId)
        dao.moveWatch(old.id, newId)
        dao.moveHeat(old.id, newId)
        dao.restoreMeta(newId, old.title, old.favorite, old.collectionId, old.positionMs, old.lastPlayedAt, old.addedAt)
        dao.delete(listOf(old.id))
    }

    private fun probePhoto(id: String): Probe? {
        val open = { EncryptedInputStream(app.vault.openReader(id)) }
        val info = runCatching { PhotoDecoder.info(open) }.getOrNull() ?: return null
        val thumb = runCatching { PhotoDecoder.decode(THUMB_EDGE, open) }.getOrNull()
        return Probe(Meta(0, info.width, info.height), thumb?.let { scaled(it) })
    }

    private fun probeVideo(id: String): Probe? = app.vault.openReader(id).use { reader ->
        val mmr = MediaMetadataRetriever()
        try {
            runCatching { mmr.setDataSource(VaultMediaDataSource(reader)) }
            fun key(k: Int) = runCatching { mmr.extractMetadata(k) }.getOrNull()
            val duration = key(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val frame = runCatching {
                mmr.getFrameAtTime(minOf(1_000L, duration / 2) * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }.getOrNull()?.let { scaled(it) }
            if (duration > 0) {
                val w = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                val h = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                return@use Probe(Meta(duration, w, h), frame)
            }
            // The platform reads few AVI files, so their headers are parsed here.
            val head = ByteArray(minOf(reader.length, AviProbe.HEAD_BYTES.toLong()).toInt())
            var n = 0
            while (n < head.size) {
                val r = reader.read(n.toLong(), head, n, head.size - n)
                if (r <= 0) break
                n += r
            }
            AviProbe.parse(head, n)?.let { Probe(Meta(it.durationMs, it.width, it.height), frame) }
        } finally {
            runCatching { mmr.release() }
        }
    }

    private fun scaled(bmp: Bitmap): Bitmap {
        val edge = maxOf(bmp.width, bmp.height)
        if (edge <= THUMB_EDGE) return bmp
        val w = (bmp.width.toLong() * THUMB_EDGE / edge).toInt().coerceAtLeast(1)
        val h = (bmp.height.toLong() * THUMB_EDGE / edge).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, w, h, true)
    }

    /** Stores the thumbnail as an encrypted JPEG; null when it cannot be written. */
    private fun storeThumb(bmp: Bitmap): String? {
        val thumbId = app.vault.newId()
        return runCatching {
            app.vault.openWriter(thumbId).use { out ->
                check(bmp.compress(Bitmap.CompressFormat.JPEG, 85, out))
            }
            thumbId
        }.getOrElse {
            runCatching { app.vault.delete(thumbId) }
            null
        }
    }

    companion object {
        private const val THUMB_EDGE = 512

        /** Extensions accepted for import, lowercase: videos, then photos. */
        val ALLOWED: Set<String> =
            setOf("mp4", "m4v", "mkv", "webm", "mov", "avi", "3gp", "ts") + MediaFiles.PHOTO_MIME.keys
    }
}
